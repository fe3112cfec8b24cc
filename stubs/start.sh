#!/usr/bin/env bash
# Stand-in launcher: lays out a server folder for the server stand-in and starts its console.
#   stubs/start.sh              website mode (start the website stand-in first, see README)
#   stubs/start.sh standalone   standalone mode, no website
# WEBSITE_PORT (default 8443) is the website stand-in's port on this machine.
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
mode="${1:-website}"
port="${WEBSITE_PORT:-8443}"
server="$root/target/server-$mode"
work="$root/target/website"
jar() { ls "$root/$1"/target/"$2"-1.0.0.jar; }
[ -f "$root/plugin/target/9000MCAuth-1.0.0.jar" ] || (cd "$root" && mvn -B -q package -DskipTests)
mkdir -p "$server/plugins/9000MCAuth" "$work"
cp "$(jar plugin 9000MCAuth)" "$(jar stubs/luckperms luckperms-standin)" "$server/plugins/"
config="$server/plugins/9000MCAuth/config.yml"
if [ ! -f "$config" ]; then
  read -r key environment token < <(python3 -c 'import json,sys; d=json.load(open(sys.argv[1])); print(d["server_key"], d["environment"], d["token"])' "$root/stubs/website/data.json")
  base="https://localhost:$port"
  # Skin lookups go to the website stand-in's Mojang and MineSkin routes in both modes.
  cat > "$config" <<YAML
skins:
  mojang-api-url: $base/mojang
  session-server-url: $base/session
  mineskin-api-url: $base/mineskin
YAML
  if [ "$mode" = standalone ]; then
    printf 'standalone:\n  enabled: true\n' >> "$config"
  else
    cat >> "$config" <<YAML
website:
  url: $base
  server-key: $key
  environment: $environment
  token: $token
  sync-seconds: 5
discord:
  enabled: true
  poll-seconds: 2
YAML
  fi
fi
java -cp "$(jar stubs/website website-standin)" standin.website.Website --trust-store "$work" >/dev/null
exec java -Djavax.net.ssl.trustStore="$work/website-truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
  -jar "$root/stubs/bukkit/target/bukkit-standin-1.0.0-console.jar" "$server"
