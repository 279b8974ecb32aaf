/*
 * Stand-in for the game's colour target state (the game is not served here).
 */
package com.mojang.blaze3d.pipeline;

public record ColorTargetState(BlendFunction blend) {
}
