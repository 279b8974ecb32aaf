/*
 * Stand-in for the game's render pipeline (the game is not served here). The stand-in draws no
 * GPU pipeline, so the builder keeps only the pipeline's name.
 */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location) {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Identifier location;

        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withVertexShader(Identifier shader) { return this; }
        public Builder withFragmentShader(Identifier shader) { return this; }
        public Builder withCull(boolean cull) { return this; }
        public Builder withColorTargetState(ColorTargetState state) { return this; }
        public Builder withDepthStencilState(Optional<?> state) { return this; }
        public Builder withBindGroupLayout(String layout) { return this; }
        public Builder withVertexBinding(int binding, VertexFormat format) { return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { return this; }

        public RenderPipeline build() {
            return new RenderPipeline(location);
        }
    }
}
