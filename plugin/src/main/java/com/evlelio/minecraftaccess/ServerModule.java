/*
 * Contract for a closable server module with an id and a JSON runtime snapshot.
 */
package com.evlelio.minecraftaccess;

import com.evlelio.minecraftaccess.lib.gson.JsonObject;

interface ServerModule extends AutoCloseable {
    String id();

    JsonObject runtimeSnapshot();

    @Override
    void close();
}
