/*
 * Turns UI strings into anti-aliased white coverage bitmaps with AWT, crops each to its ink,
 * uploads it as a GPU texture and draws it as a tinted quad. Draws and height() go through
 * glyph(), which keys an access-ordered map by font, pixel size and text and parks evicted entries
 * until beginFrame() closes them. width() and ellipsize() only use AWT metrics and upload nothing.
 * Faces, the fallback chain and the linear sampler are loaded lazily on first use and then reused.
 * beginFrame() must run once per frame so textures are released only after the frame that may have
 * drawn them.
 */
package fr.syvara.panel.ui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import fr.syvara.lib.OriaLib;
import fr.syvara.panel.compat.McCompat;
import fr.syvara.panel.ui.draw.OriaDraw;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * CPU text rasterizer for anti-aliased UI text, using the TTF faces bundled
 * under {@code assets/oria-panel/font/}.
 *
 * <p>Each (text, size, font) is rasterized once with AWT at the current pixel
 * density, cropped to its ink, uploaded as a texture and drawn as a tinted quad
 * through {@link OriaDraw}. Glyphs live in an LRU cache; evicted entries are
 * closed on the next {@link #beginFrame()}.
 */
public final class OriaText {

    /** Font roles, mapped to the faces bundled in the JAR. */
    public enum OriaFont {
        /**
         * Declaration order matters: ordinal() indexes FACES and is the first part of every cache
         * key.
         */
        REGULAR("figtree-regular.ttf"),
        MEDIUM("figtree-medium.ttf"),
        SEMIBOLD("figtree-semibold.ttf"),
        BOLD("figtree-bold.ttf"),
        EXTRABOLD("figtree-extrabold.ttf"),
        /** JetBrains Mono medium. */
        MONO("jetbrains-mono-medium.ttf");

        /**
         * Resource name resolved by load() under /assets/oria-panel/font/.
         */
        final String file;
        OriaFont(String file) { this.file = file; }
    }

    /** Cached glyphs. Access order = LRU order; evicted past the limit. */
    private static final int CACHE_LIMIT = 1024;
    /**
     * With accessOrder true, each get() moves its entry to the tail, so the iterator's first entry
     * is the least recently used one and is what glyph() evicts; 256 only sizes the table.
     */
    private static final Map<String, Glyph> CACHE =
        new LinkedHashMap<>(256, 0.75f, true);
    /** Evicted glyphs parked until the next frame: release is safe only once the
     * previous frame's draws have consumed the textures. */
    private static final List<Glyph> GRAVEYARD = new ArrayList<>();
    private static final Font[] FACES = new Font[OriaFont.values().length];
    private static final String SYMBOLS2_FILE = "noto-sans-symbols2-regular.ttf";
    private static final String SYMBOLS1_FILE = "noto-sans-symbols-regular.ttf";
    /**
     * Built once by fallbacks() on the first string the primary face cannot fully display.
     */
    private static Font[] SYMBOLS = null;
    /**
     * Created on first draw by sampler() and shared by every text quad.
     */
    private static GpuSampler linear;
    /**
     * Bumped per upload so each texture gets a distinct label; it is never reset.
     */
    private static int textureSeq;

    /**
     * Closes the glyphs evicted since the last call and forwards to
     * {@link OriaImages#beginFrame()}. Call once per frame.
     */
    public static void beginFrame() {
        // Each parked glyph closes its view and then its texture; clearing afterwards keeps them
        // from being closed twice.
        for (int i = 0; i < GRAVEYARD.size(); i++) GRAVEYARD.get(i).close();
        GRAVEYARD.clear();
        OriaImages.beginFrame();
    }

    private OriaText() {}

    /**
     * Draws {@code text} with its ink top-left at {@code (x, y)}.
     *
     * @param sizeGui font size in GUI units
     * @param argb    tint colour as {@code 0xAARRGGBB}
     */
    public static void draw(GuiGraphicsExtractor g, String text, float x, float y,
                            float sizeGui, OriaFont font, int argb) {
        if (g == null) return;
        // Glyph sizes are in raster pixels, so dividing by unit gives GUI units: a 30 px wide
        // glyph at unit 2 is drawn 15 units wide.
        float unit = pixelsPerUnit(g);
        Glyph glyph = glyph(text, sizeGui, font, unit);
        // Null covers empty text, a non-positive size, no render device and a failed upload;
        // nothing is drawn in those cases.
        if (glyph == null) return;
        OriaDraw.image(g, glyph.view, sampler(),
            x, y, glyph.width / unit, glyph.height / unit, argb);
    }

    /**
     * Like {@link #draw} but ellipsizes to fit {@code boxW}, centres the ink
     * vertically in {@code boxH} and optionally horizontally in {@code boxW}.
     */
    public static void drawIn(GuiGraphicsExtractor g, String text, float x, float y,
                              float boxW, float boxH, float sizeGui, OriaFont font,
                              int argb, boolean centerX) {
        if (g == null || boxW <= 0 || boxH <= 0) return;
        float unit = pixelsPerUnit(g);
        // The fit is judged by width(), which uses the out-of-pass density, while the glyph is
        // rasterized at the pose density of g.
        Glyph glyph = glyph(ellipsize(text, boxW, sizeGui, font), sizeGui, font, unit);
        if (glyph == null) return;
        float tw = glyph.width / unit;
        float th = glyph.height / unit;
        float dx = centerX ? x + (boxW - tw) * 0.5f : x;
        // Centring uses the cropped ink height: boxH 20 with th 8 gives dy = y + 6; ink taller
        // than the box gives a negative offset and overflows both edges.
        float dy = y + (boxH - th) * 0.5f;
        OriaDraw.image(g, glyph.view, sampler(), dx, dy, tw, th, argb);
    }

    /** Ink height of the text at this size/font, in GUI units. */
    public static float height(String text, float sizeGui, OriaFont font) {
        // Rasterizes, caches and uploads the glyph just to read its cropped ink height, so this is
        // the crop, not the line height, and it is 0 when no render device exists.
        Glyph glyph = glyph(text, sizeGui, font, pixelsPerUnit());
        return glyph == null ? 0f : glyph.height / pixelsPerUnit();
    }

    /** Advance width in GUI units. */
    public static float width(String text, float sizeGui, OriaFont font) {
        // Unlike height(), nothing is rasterized here; the result is AWT's bounds or layout
        // advance, which includes side bearings and is not the cropped ink width.
        if (text == null || text.isEmpty() || sizeGui <= 0) return 0f;
        Font face = face(font).deriveFont(pixelSize(sizeGui));
        // Anti-aliasing and fractional metrics on, matching the hints used in raster() and
        // withFallback().
        FontRenderContext frc = new FontRenderContext(null, true, true);
        // canDisplayUpTo returns -1 when the face covers every character, so only mixed-coverage
        // strings pay for a fallback layout.
        if (face.canDisplayUpTo(text) < 0) {
            return (float) face.getStringBounds(text, frc).getWidth() / pixelsPerUnit();
        }
        return withFallback(text, face, font).getAdvance() / pixelsPerUnit();
    }

    /** Line step for the given size. */
    public static float lineHeight(float sizeGui) {
        // Fixed ratio: size 16 steps 20 units per line.
        return sizeGui * 1.25f;
    }

    /** Truncates {@code text} with a trailing ellipsis so it fits {@code maxW}. */
    public static String ellipsize(String text, float maxW, float sizeGui, OriaFont font) {
        if (text == null || text.isEmpty()) return "";
        if (width(text, sizeGui, font) <= maxW) return text;
        final String ellipsis = "\u2026";
        int end = text.length();
        // Drops one char at a time from the end and re-measures with the ellipsis each round, so a
        // long overflow costs one width() call per removed char.
        while (end > 0 && width(text.substring(0, end) + ellipsis,
            sizeGui, font) > maxW) end--;
        // When even one char plus the ellipsis is too wide, the bare ellipsis is returned, even if
        // it still exceeds maxW.
        return end == 0 ? ellipsis : text.substring(0, end) + ellipsis;
    }

    // ------------------------------------------------------------ raster/cache

    private static Glyph glyph(String text, float sizeGui, OriaFont font, float unit) {
        if (text == null || text.isEmpty() || sizeGui <= 0
                || RenderSystem.getDevice() == null) return null;
        // Pixel size is floored at 8: size 6 at unit 1 rounds to 6 and becomes 8; size 7 at unit
        // 2.5 becomes 18 (17.5 rounded).
        int px = Math.max(8, Math.round(sizeGui * unit));
        // The pixel size is part of the key, so the same text at another density or GUI scale is a
        // separate entry and texture.
        String key = font.ordinal() + "/" + px + "/" + text;
        Glyph cached = CACHE.get(key);
        if (cached != null) return cached;
        Glyph created = raster(text, font, px);
        // Failed rasters are not cached, so a failing string is retried on every call.
        if (created == null) return null;
        CACHE.put(key, created);
        while (CACHE.size() > CACHE_LIMIT) {
            // Removes from the head of the access order, the least recently used entry, until the
            // size is back at CACHE_LIMIT.
            var eldest = CACHE.entrySet().iterator().next();
            // Park for one frame instead of closing: the evicted entry may have
            // been looked up earlier in the current frame and queued for draw.
            GRAVEYARD.add(eldest.getValue());
            CACHE.remove(eldest.getKey());
        }
        return created;
    }

    private static Glyph raster(String text, OriaFont font, int pixelSize) {
        // deriveFont(float) sets the point size, and with a null transform in the render context
        // one point maps to one pixel.
        Font face = face(font).deriveFont((float) pixelSize);
        FontRenderContext frc = new FontRenderContext(null, true, true);
        // No layout when the face covers the whole string; otherwise lay it out
        // with per-glyph font fallback.
        TextLayout layout = face.canDisplayUpTo(text) < 0 ? null
            : withFallback(text, face, font);
        int width;
        int height;
        int baseline;
        if (layout == null) {
            Rectangle2D box = face.getStringBounds(text, frc);
            // The +2 leaves one pixel of margin on each side, since text is drawn at x = 1. getY
            // is the negative ascent, so a box with y -12.3 and height 16.1 gives baseline 14 and
            // height 19.
            width = Math.max(1, (int) Math.ceil(box.getWidth()) + 2);
            height = Math.max(1, (int) Math.ceil(box.getHeight()) + 2);
            baseline = (int) Math.ceil(-box.getY()) + 1;
        } else {
            // The fallback layout is sized from its advance and from ascent + descent + leading
            // instead of string bounds.
            width = Math.max(1, (int) Math.ceil(layout.getAdvance()) + 2);
            height = Math.max(1, (int) Math.ceil(
                layout.getAscent() + layout.getDescent() + layout.getLeading()) + 2);
            baseline = (int) Math.ceil(layout.getAscent()) + 1;
        }

        // Rasterize ink as white, so the coverage alpha carries the glyph and
        // the quad tints it. Then tight-crop to the ink.
        BufferedImage buffered =
            new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gfx = buffered.createGraphics();
        gfx.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        gfx.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
            RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        gfx.setFont(face);
        gfx.setColor(Color.WHITE);
        if (layout == null) {
            // Drawn at x = 1 to use the left margin reserved above.
            gfx.drawString(text, 1, baseline);
        } else {
            layout.draw(gfx, 1f, baseline);
        }
        gfx.dispose();

        // Starting min past the edge and max at -1 leaves maxX < minX when no pixel has any alpha.
        int minX = width;
        int minY = height;
        int maxX = -1;
        int maxY = -1;
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                // Any non-zero alpha counts as ink, including faint anti-aliased edges.
                if ((buffered.getRGB(px, py) >>> 24 & 0xFF) != 0) {
                    minX = Math.min(minX, px);
                    minY = Math.min(minY, py);
                    maxX = Math.max(maxX, px);
                    maxY = Math.max(maxY, py);
                }
            }
        }
        // Text with no ink, such as spaces only, becomes a single transparent texel at the origin.
        if (maxX < minX) { minX = 0; minY = 0; maxX = 0; maxY = 0; } // blank
        else {
            // One guard texel keeps linear sampling from bleeding the quad edge.
            minX = Math.max(0, minX - 1);
            minY = Math.max(0, minY - 1);
            maxX = Math.min(width - 1, maxX + 1);
            maxY = Math.min(height - 1, maxY + 1);
        }
        int inkW = maxX - minX + 1;
        int inkH = maxY - minY + 1;

        NativeImage image =
            new NativeImage(NativeImage.Format.RGBA, inkW, inkH, false);
        for (int py = 0; py < inkH; py++) {
            for (int px = 0; px < inkW; px++) {
                int argb = buffered.getRGB(minX + px, minY + py);
                int alpha = argb >>> 24 & 0xFF;
                // Colour is forced to white and only coverage alpha is kept; with all colour bytes
                // equal, channel order cannot swap colours.
                image.setPixelABGR(px, py, (alpha << 24) | 0x00FFFFFF);
            }
        }
        // From here on width and height are the cropped size that the Glyph reports.
        width = inkW;
        height = inkH;
        GpuTexture texture = null;
        try {
            // Any RuntimeException from creation, upload or view creation is logged and yields
            // null; a texture already created is closed, and the CPU image is closed in every path.
            texture = McCompat.createRgbaTexture(
                "oria-text-" + (++textureSeq), width, height);
            RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, image);
            GpuTextureView view = RenderSystem.getDevice().createTextureView(texture);
            return new Glyph(texture, view, width, height);
        } catch (RuntimeException e) {
            if (texture != null) texture.close();
            OriaLib.LOGGER.warn("Text upload failed: {}", e.toString());
            return null;
        } finally {
            image.close();
        }
    }

    /**
     * Lays out {@code text} with per-glyph font fallback: codepoints the primary
     * face lacks are taken from the fallback chain instead of rendering as tofu.
     * Only reached when the primary cannot display the whole string.
     */
    private static TextLayout withFallback(String text, Font face, OriaFont font) {
        // The primary face is set over the whole string first; the ranged attributes added below
        // override it per code point.
        AttributedString runs = new AttributedString(text);
        runs.addAttribute(TextAttribute.FONT, face);
        Font[] chain = fallbacks(font);
        float size = face.getSize2D();
        // Walks by code point, so a surrogate pair gets one range covering both chars.
        for (int i = 0; i < text.length();) {
            int cp = text.codePointAt(i);
            int next = i + Character.charCount(cp);
            // A code point that no candidate can display keeps the primary face.
            if (!face.canDisplay(cp)) {
                for (Font candidate : chain) {
                    if (candidate.canDisplay(cp)) {
                        runs.addAttribute(TextAttribute.FONT,
                            candidate.deriveFont(size), i, next);
                        break;
                    }
                }
            }
            i = next;
        }
        return new TextLayout(runs.getIterator(), new FontRenderContext(null, true, true));
    }

    private static Font[] fallbacks(OriaFont font) {
        if (SYMBOLS == null) {
            SYMBOLS = new Font[] {
                load(SYMBOLS2_FILE), load(SYMBOLS1_FILE),
                new Font(Font.DIALOG, Font.PLAIN, 16) };
        }
        // Non-mono faces try the mono face first, then the symbol faces.
        if (font == OriaFont.MONO) return SYMBOLS;
        // For non-mono faces a new array is built on each call: mono, the second symbol face, the
        // first, then the dialog font.
        Font[] chain = new Font[SYMBOLS.length + 1];
        chain[0] = face(OriaFont.MONO);
        System.arraycopy(SYMBOLS, 0, chain, 1, SYMBOLS.length);
        return chain;
    }

    private static Font face(OriaFont font) {
        int index = font.ordinal();
        if (FACES[index] == null) FACES[index] = load(font.file);
        return FACES[index];
    }

    private static Font load(String file) {
        try (InputStream in = OriaText.class.getResourceAsStream(
                "/assets/oria-panel/font/" + file)) {
            // A missing resource takes the same fallback path as a parse failure.
            if (in == null) throw new IllegalStateException("missing " + file);
            return Font.createFont(Font.TRUETYPE_FONT, in);
        } catch (Exception e) {
            OriaLib.LOGGER.warn("Font load failed for {}: {}", file, e.toString());
            // Keep the UI alive with the platform sans serif.
            return new Font(Font.SANS_SERIF, Font.PLAIN, 16);
        }
    }

    /** GUI units to raster px at the out-of-pass density. */
    private static float pixelSize(float sizeGui) {
        // Uses the out-of-pass density, since width() has no graphics context.
        return sizeGui * pixelsPerUnit();
    }

    /** Pose scale of {@code g}, or the out-of-pass density when it has none. */
    private static float pixelsPerUnit(GuiGraphicsExtractor g) {
        float fromPose = OriaDraw.pixelsPerUnit(g);
        // A non-positive pose scale is treated as no pose.
        return fromPose > 0f ? fromPose : pixelsPerUnit();
    }

    /** Out-of-pass variant (layout/measurement APIs without a g). */
    private static float pixelsPerUnit() {
        int guiScale = 1;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.getWindow() != null) {
            guiScale = Math.max(1, minecraft.getWindow().getGuiScale());
        }
        // GUI scale is floored at 1 and the product at 0.5: an active scale of 0.75 at GUI scale 2
        // gives 1.5.
        return Math.max(0.5f, OriaScale.active() * guiScale);
    }

    private static GpuSampler sampler() {
        if (linear == null) {
            // Clamped edges plus linear filtering; the guard texels from raster() keep the quad
            // edge from picking up neighbouring ink.
            linear = RenderSystem.getDevice().createSampler(
                AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                FilterMode.LINEAR, FilterMode.LINEAR, 1, OptionalDouble.empty());
        }
        return linear;
    }

    /**
     * Owns one texture and its view; width and height are the cropped raster size in pixels.
     */
    private record Glyph(GpuTexture texture, GpuTextureView view, int width, int height) {
        void close() {
            // The view is closed before the texture it was created from.
            view.close();
            texture.close();
        }
    }
}
