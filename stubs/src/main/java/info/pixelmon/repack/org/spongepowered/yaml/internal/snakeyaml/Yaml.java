// Stand-in for Pixelmon's repackaged SnakeYAML (the real mod can't be had here): hands on to org.yaml:snakeyaml 1.33.
package info.pixelmon.repack.org.spongepowered.yaml.internal.snakeyaml;

import info.pixelmon.repack.org.spongepowered.yaml.internal.snakeyaml.constructor.Constructor;

/** load(InputStream) / load(String) / dump(Object, Writer) are SnakeYAML's own (generic load, insertion-ordered maps, Integer numbers). */
public class Yaml extends org.yaml.snakeyaml.Yaml {
    public Yaml() {
        super();
    }

    public Yaml(Constructor constructor) {
        super(constructor);
    }
}
