/*
 * Stand-in for the game's vertex format (the game is not served here): the attribute names in order.
 */
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.GpuFormat;

import java.util.ArrayList;
import java.util.List;

public record VertexFormat(List<String> attributes) {

    public static Builder builder(int stride) {
        return new Builder();
    }

    public static final class Builder {
        private final List<String> attributes = new ArrayList<>();

        public Builder addAttribute(String name, GpuFormat format) {
            attributes.add(name);
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(List.copyOf(attributes));
        }
    }
}
