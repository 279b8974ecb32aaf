/*
 * Loads PNG icons from the classpath, keeps only their alpha, resamples it to the exact pixel size
 * needed, and draws the result as a tinted GPU texture. draw converts the layout rect to pixels
 * and asks icon for a cached texture of that size; a cache miss decodes the source once, resamples
 * its alpha and uploads it. drawPixels keeps one texture per caller key and re-uploads only when
 * the pixel hash changes. Textures evicted from the cache or replaced by a resize go to GRAVEYARD,
 * and beginFrame must run once per frame before drawing so they are closed a frame later. All
 * state is static and unsynchronised.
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

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Raster assets for the editor pages (section icons).
 *
 * <p>The PNGs live under {@code assets/oria-panel/textures/gui/sprites} but
 * are read back through the classloader as raw bytes and never registered as
 * atlas sprites. Each icon owns its own small GPU texture, cached and freed
 * explicitly.
 *
 * <h3>Only alpha is kept</h3>
 * Icons are uploaded as white with the source's alpha; all colour comes from
 * the tint passed at draw time. Resizing therefore only resamples alpha, using
 * area averaging.
 *
 * <h3>Pixel sizing</h3>
 * The rasterised size is the layout rect converted to pixels
 * ({@link OriaDraw#pixelsPerUnit}), rounded to whole pixels, and the drawn box
 * is centred in the requested rect (see {@link #draw}).
 */
public final class OriaImages {
    /** Bound on resident icons; beyond it the least recently used are freed. */
    private static final int CACHE_LIMIT = 256;

    /** Decoded source images, keyed by resource path. */
    private static final Map<String, BufferedImage> SOURCES = new HashMap<>();
    /** Rasterised icons, keyed by source path + pixel size (access-ordered for LRU). */
    private static final Map<String, Icon> CACHE = new LinkedHashMap<>(64, 0.75f, true);
    /** Freed icons awaiting {@link GpuTexture#close} — see {@link #beginFrame}. */
    private static final List<Icon> GRAVEYARD = new ArrayList<>();
    /** Dynamic RGBA textures fed from CPU-side pixel buffers, keyed by caller id. */
    private static final Map<String, Dynamic> DYNAMIC = new HashMap<>();

    /**
     * Created on first use by sampler() and shared by every draw in both paths.
     */
    private static GpuSampler linear;
    /** Counter giving each texture a unique name. */
    private static int textureSeq;

    private OriaImages() {}

    /**
     * Closes the textures queued since the previous call. Call once at the top
     * of each frame; closing is deferred so textures evicted during a frame are
     * not freed while that frame may still reference them.
     */
    public static void beginFrame() {
        // Index loop over the list; it is cleared only after every queued icon has been closed.
        for (int i = 0; i < GRAVEYARD.size(); i++) {
            GRAVEYARD.get(i).close();
        }
        GRAVEYARD.clear();
    }

    /**
     * Draws the icon {@code path} filling the rectangle, multiplied by
     * {@code argb} (a {@code 0xAARRGGBB} tint). The asset's own colour is
     * ignored: alpha modulates the tint.
     */
    public static void draw(GuiGraphicsExtractor g, String path, float x, float y, float w, float h, int argb) {
        // A zero or negative size draws nothing and creates no texture.
        if (g == null || w <= 0.0f || h <= 0.0f) return;
        // Size the raster in physical pixels, not GUI units. Re-queried every
        // call because the scale can change between frames.
        float ppu = OriaDraw.pixelsPerUnit(g);
        // Falls back to the plain GUI scale when the graphics context reports no usable factor.
        if (ppu <= 0.0f) ppu = OriaDraw.guiScale();
        // Rounding can make the box slightly larger or smaller than the rect: w=13 at ppu=1.5
        // gives 19.5, rounded to pw=20.
        int pw = Math.max(1, Math.round(w * ppu));
        int ph = Math.max(1, Math.round(h * ppu));
        Icon icon = icon(path, pw, ph);
        if (icon == null) return;
        // Centre the whole-pixel box inside the requested rect.
        float dw = pw / ppu;
        float dh = ph / ppu;
        OriaDraw.image(g, icon.view, sampler(), x + (w - dw) * 0.5f, y + (h - dh) * 0.5f, dw, dh, argb);
    }

    /**
     * A dynamic texture slot; re-uploaded only when the content hash says the
     * pixels changed.
     */
    private static final class Dynamic {
        final Icon icon;
        final int w;
        final int h;
        int hash;
        /**
         * Needed because hash starts at 0, which could equal a real content hash and would
         * otherwise skip the first upload.
         */
        boolean uploaded;
        Dynamic(Icon icon, int w, int h) {
            this.icon = icon;
            this.w = w;
            this.h = h;
        }
    }

    /**
     * Draws a CPU-rasterised {@code texW}x{@code texH} raster given as
     * {@code 0xAARRGGBB} pixels, untinted.
     *
     * <p>Re-uploads only when the pixel content changes (hash comparison);
     * steady-state frames are a pure draw.
     */
    public static void drawPixels(GuiGraphicsExtractor g, String key, int texW, int texH, int[] argb,
                                  float x, float y, float w, float h) {
        if (g == null || RenderSystem.getDevice() == null) return;
        // Rejects buffers too short for texW x texH, so the pixel loop below cannot read past the
        // end.
        if (argb == null || argb.length < texW * texH) return;
        Dynamic d = DYNAMIC.get(key);
        // A slot is reused only at the same dimensions; a size change allocates a new texture and
        // queues the old one.
        if (d == null || d.w != texW || d.h != texH) {
            if (d != null) GRAVEYARD.add(d.icon); // freed next frame — see beginFrame
            GpuTexture texture = McCompat.createRgbaTexture("oria-dyn-" + (++textureSeq), texW, texH);
            d = new Dynamic(new Icon(texture, RenderSystem.getDevice().createTextureView(texture)), texW, texH);
            DYNAMIC.put(key, d);
        }
        // Whole-array hash, so any change anywhere in argb triggers a full re-upload, not a
        // partial one.
        int hash = Arrays.hashCode(argb);
        if (!d.uploaded || d.hash != hash) {
            // NativeImage.setPixelABGR takes ABGR; swap red and blue on upload.
            NativeImage image = new NativeImage(NativeImage.Format.RGBA, texW, texH, false);
            try {
                for (int py = 0; py < texH; py++) {
                    for (int px = 0; px < texW; px++) {
                        int c = argb[py * texW + px];
                        // Keeps alpha and green, swaps red and blue: 0x80112233 becomes
                        // 0x80332211. The >> sign extension is masked off by & 0xFF.
                        int abgr = (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
                        image.setPixelABGR(px, py, abgr);
                    }
                }
                RenderSystem.getDevice().createCommandEncoder().writeToTexture(d.icon.texture(), image);
            } finally {
                image.close();
            }
            d.hash = hash;
            d.uploaded = true;
        }
        OriaDraw.image(g, d.icon.view(), sampler(), x, y, w, h, 0xFFFFFFFF);
    }

    /**
     * Pairs a texture with its view so both are closed together, view first.
     */
    private record Icon(GpuTexture texture, GpuTextureView view) {
        void close() {
            view.close();
            texture.close();
        }
    }

    /** Returns the icon rasterised to exactly {@code pw}x{@code ph}, or null if unavailable. */
    private static Icon icon(String path, int pw, int ph) {
        if (RenderSystem.getDevice() == null) return null;
        // The size is part of the key, so one asset at two GUI scales takes two cache entries.
        String key = path + '@' + pw + 'x' + ph;
        // With access ordering this get also marks the entry most recently used.
        Icon cached = CACHE.get(key);
        if (cached != null) return cached;
        BufferedImage source = source(path);
        // Missing or undecodable sources return null here on every call without retrying the load,
        // because source caches the failure.
        if (source == null) return null;
        float[] alpha = resampleAlpha(source, pw, ph);
        Icon created = upload(alpha, pw, ph);
        // A failed upload is not cached, so the next draw tries again.
        if (created == null) return null;
        CACHE.put(key, created);
        while (CACHE.size() > CACHE_LIMIT) {
            // The first entry in an access-ordered map is the least recently used one.
            Map.Entry<String, Icon> eldest = CACHE.entrySet().iterator().next();
            GRAVEYARD.add(eldest.getValue()); // freed next frame — see beginFrame
            CACHE.remove(eldest.getKey());
        }
        return created;
    }

    private static BufferedImage source(String path) {
        // containsKey rather than a null check, so a cached null for a missing or failed asset is
        // returned without reading it again.
        if (SOURCES.containsKey(path)) return SOURCES.get(path);
        BufferedImage image = null;
        try (InputStream in = OriaImages.class.getResourceAsStream(
            "/assets/oria-panel/textures/gui/sprites/" + path)) {
            // ImageIO.read returns null when no reader accepts the stream; that null is cached
            // like a missing resource.
            if (in != null) image = ImageIO.read(in);
        } catch (Exception e) {
            OriaLib.LOGGER.warn("Image load failed for {}: {}", path, e.toString());
        }
        SOURCES.put(path, image);
        return image;
    }

    /** Extracts the alpha channel and resamples it to the target size. */
    private static float[] resampleAlpha(BufferedImage src, int tw, int th) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        float[] alpha = new float[sw * sh];
        for (int y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++) {
                alpha[y * sw + x] = ((src.getRGB(x, y) >>> 24) & 0xFF) / 255.0f;
            }
        }
        float[] out = new float[tw * th];
        // Each target pixel covers an fx by fy box in source pixels. With sw=32 and tw=20, fx=1.6,
        // so tx=1 spans 1.6 to 3.2.
        double fx = (double) sw / tw;
        double fy = (double) sh / th;
        for (int ty = 0; ty < th; ty++) {
            double y0 = ty * fy;
            double y1 = y0 + fy;
            for (int tx = 0; tx < tw; tx++) {
                double x0 = tx * fx;
                double x1 = x0 + fx;
                double sum = 0.0;
                double area = 0.0;
                for (int sy = (int) Math.floor(y0); sy < Math.min(sh, (int) Math.ceil(y1)); sy++) {
                    double wy = Math.min(y1, sy + 1) - Math.max(y0, sy);
                    if (wy <= 0.0) continue;
                    for (int sx = (int) Math.floor(x0); sx < Math.min(sw, (int) Math.ceil(x1)); sx++) {
                        // Overlap width of source column sx with the box: for that span, columns
                        // 1, 2, 3 weigh 0.4, 1.0 and 0.2, adding up to fx.
                        double wx = Math.min(x1, sx + 1) - Math.max(x0, sx);
                        if (wx <= 0.0) continue;
                        sum += alpha[sy * sw + sx] * wx * wy;
                        area += wx * wy;
                    }
                }
                // Normalising by the covered area gives a weighted mean; when upscaling, a target
                // pixel inside one source pixel takes that pixel's alpha.
                out[ty * tw + tx] = area > 0.0 ? (float) (sum / area) : 0.0f;
            }
        }
        return out;
    }

    private static Icon upload(float[] alpha, int w, int h) {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, w, h, false);
        try {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Clamped to [0,1] before scaling so rounding cannot produce a byte outside
                    // 0..255.
                    int a = Math.round(Math.max(0f, Math.min(1f, alpha[y * w + x])) * 255.0f);
                    // Pure white with alpha; the tint supplies the colour.
                    image.setPixelABGR(x, y, (a << 24) | 0x00FFFFFF);
                }
            }
            // Pre-increment, so texture names share one counter with drawPixels and never repeat
            // within a run.
            GpuTexture texture = McCompat.createRgbaTexture("oria-icon-" + (++textureSeq), w, h);
            RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, image);
            GpuTextureView view = RenderSystem.getDevice().createTextureView(texture);
            return new Icon(texture, view);
        } catch (RuntimeException e) {
            OriaLib.LOGGER.warn("Icon upload failed: {}", e.toString());
            return null;
        } finally {
            image.close();
        }
    }

    /** Shared bilinear sampler, created lazily. */
    private static GpuSampler sampler() {
        if (linear == null) {
            // Edge clamping stops linear filtering from pulling in texels from the opposite
            // border.
            linear = RenderSystem.getDevice().createSampler(
                AddressMode.CLAMP_TO_EDGE,
                AddressMode.CLAMP_TO_EDGE,
                FilterMode.LINEAR,
                FilterMode.LINEAR,
                1,
                OptionalDouble.empty());
        }
        return linear;
    }
}
