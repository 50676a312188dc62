/*
 * Checks that operations.properties and the plug-in source tree agree both ways. Each registry
 * value must start with one of five kinds, followed by operation plug-in class names, and the set
 * of those names must equal the classes whose files end in Op.java under the opplugin web sources.
 * So an Op that isn't registered, or a registered name with no such file, fails the final
 * equality.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

class RunnerTest {

    @Test
    void everyPlugInIsRegisteredAndLoads() throws Exception {
        Properties registry = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/operations.properties")) {
            registry.load(in);
        }
        Set<String> registered = new TreeSet<>();
        for (String line : registry.stringPropertyNames()) {
            // Splitting on commas with surrounding spaces trims each part, so "delete, a.B ,c.D"
            // gives kind "delete" and names "a.B" and "c.D".
            String[] parts = registry.getProperty(line).split("\\s*,\\s*");
            assertTrue(parts[0].matches("store|delete|submit|discard|none"), line);
            for (int i = 1; i < parts.length; i++) {
                // Class.forName throws ClassNotFoundException for an unknown name, which fails the
                // test before the assertion runs.
                assertTrue(AbstractOperationServicePlugIn.class.isAssignableFrom(Class.forName(parts[i])), parts[i]);
                registered.add(parts[i]);
            }
        }
        Set<String> plugIns;
        try (Stream<java.nio.file.Path> files = Files.walk(Paths.get("src/main/java/kd/tsc/tsrsc/opplugin/web"))) {
            // The relative path only resolves from the project root; a file path there becomes,
            // for example, kd.tsc.tsrsc.opplugin.web.offernotice.OfferNoticeDeleteOp once the
            // separators become dots and the prefix and suffix are cut.
            plugIns = files.map(path -> path.toString().replace(File.separatorChar, '.'))
                    .filter(name -> name.endsWith("Op.java"))
                    .map(name -> name.substring("src.main.java.".length(), name.length() - ".java".length()))
                    .collect(Collectors.toCollection(TreeSet::new));
        }
        assertEquals(plugIns, registered);
    }
}
