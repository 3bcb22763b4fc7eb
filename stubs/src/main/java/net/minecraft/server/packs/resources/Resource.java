// Stand-in for Minecraft's Resource (the real game can't be had here): a file of a resource pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class Resource {
    private final String packId;
    private final Callable<InputStream> opener;

    public Resource(String packId, Callable<InputStream> opener) {
        this.packId = packId;
        this.opener = opener;
    }

    public String sourcePackId() { return packId; }

    public InputStream open() throws IOException {
        try {
            return opener.call();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
