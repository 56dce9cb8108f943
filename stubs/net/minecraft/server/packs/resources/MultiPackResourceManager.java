// Stand-in for Minecraft's MultiPackResourceManager: the data files of several pack roots, a later root overriding
// an earlier one; ofClasspath() takes every classpath folder or jar with a data/ folder.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public class MultiPackResourceManager implements ResourceManager {
    private final List<Path> roots;

    /**
     * Takes folder or jar-root paths, each holding a data folder, where the game's constructor
     * takes a PackType and a list of PackResources; a later path wins over an earlier one.
     */
    public MultiPackResourceManager(List<Path> roots) { this.roots = List.copyOf(roots); }

    public static MultiPackResourceManager ofClasspath() {
        List<Path> roots = new ArrayList<>();
        try {
            Enumeration<URL> urls = MultiPackResourceManager.class.getClassLoader().getResources("data");
            for (URL url : Collections.list(urls)) {
                URI uri = url.toURI();
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try { fs = FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException e) { fs = FileSystems.getFileSystem(uri); }
                    roots.add(fs.getPath("/"));
                } else {
                    roots.add(Path.of(uri).getParent());
                }
            }
        } catch (IOException | URISyntaxException e) {
            System.err.println("Could not list data packs on the classpath: " + e);
        }
        return new MultiPackResourceManager(roots);
    }

    /** The mod's resources, then each pack folder of the world's datapacks folder, as the game loads them on a reload. */
    public static MultiPackResourceManager withWorldPacks(Path datapacks) {
        List<Path> roots = new ArrayList<>(ofClasspath().roots);
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> s = Files.list(datapacks)) {
                s.filter(p -> Files.isDirectory(p.resolve("data"))).sorted().forEach(roots::add);
            } catch (IOException e) {
                System.err.println("Could not list the world's data packs: " + e);
            }
        }
        return new MultiPackResourceManager(roots);
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> out = new TreeSet<>();
        for (Path root : roots) {
            try (Stream<Path> s = Files.list(root.resolve("data"))) {
                s.filter(Files::isDirectory).forEach(p -> out.add(p.getFileName().toString().replace("/", "")));
            } catch (IOException ignored) {
            }
        }
        return out;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        Optional<Resource> found = Optional.empty();
        for (Path root : roots) {
            Path file = root.resolve("data").resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) found = Optional.of(new Resource(root.toString(), () -> Files.newInputStream(file)));
        }
        return found;
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (String namespace : getNamespaces()) {
            for (Path root : roots) {
                Path base = root.resolve("data").resolve(namespace);
                Path dir = base.resolve(folder);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(Files::isRegularFile).forEach(file -> {
                        String path = base.relativize(file).toString().replace('\\', '/');
                        ResourceLocation id = ResourceLocation.tryBuild(namespace, path);
                        if (id != null && filter.test(id)) out.put(id, new Resource(root.toString(), () -> Files.newInputStream(file)));
                    });
                } catch (IOException ignored) {
                }
            }
        }
        return out;
    }
}
