/*
 * Stand-in for the Fabric loader's view of one mod (not served here): its version string and the
 * paths it was loaded from, reached the way the mod reaches them.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

public final class ModContainer {
    private final Metadata metadata;
    private final Origin origin;

    ModContainer(String version, List<Path> paths) {
        this.metadata = new Metadata(new Version(version));
        this.origin = new Origin(paths);
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Origin getOrigin() {
        return origin;
    }

    public record Metadata(Version getVersion) {}

    public record Version(String getFriendlyString) {}

    public record Origin(List<Path> getPaths) {}
}
