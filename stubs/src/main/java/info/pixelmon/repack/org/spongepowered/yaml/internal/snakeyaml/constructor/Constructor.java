// Stand-in for Pixelmon's repackaged SnakeYAML Constructor (the real mod can't be had here): hands on to org.yaml:snakeyaml 1.33.
package info.pixelmon.repack.org.spongepowered.yaml.internal.snakeyaml.constructor;

public class Constructor extends org.yaml.snakeyaml.constructor.Constructor {
    public Constructor(Class<?> root) {
        super(root);
    }
}
