/*
 * Renders the proxy settings panel as one engine section: a status card with the master switch,
 * the saved profiles beside an editor for one of them, then safety toggles. paintEngine runs each
 * frame. It stacks these blocks vertically, gives every cached widget fresh bounds, adds it to the
 * painter and returns the height used. Widget callbacks (select, addProfile, save, test, delete,
 * the switches) change the shared ProxyConfig in place, save it and publish it through
 * ProxyRuntime. The editor holds an unsaved draft in its fields plus draftType, tracked by editing
 * and dirty, and load resets that draft from the stored profile. Connection tests run on a
 * background thread and report back through volatile fields that paint reads.
 */
package fr.syvara.proxy.ui;

import fr.syvara.lib.OriaLang;
import fr.syvara.panel.ui.EnginePaint;
import fr.syvara.panel.ui.OriaEngineSection;
import fr.syvara.panel.ui.OriaSection;
import fr.syvara.panel.ui.OriaText;
import fr.syvara.panel.ui.OriaTheme;
import fr.syvara.panel.ui.draw.OriaDraw;
import fr.syvara.panel.ui.kit.UiButton;
import fr.syvara.panel.ui.kit.UiCard;
import fr.syvara.panel.ui.kit.UiChip;
import fr.syvara.panel.ui.kit.UiSwitch;
import fr.syvara.panel.ui.kit.UiTextField;
import fr.syvara.proxy.config.ProxyConfig;
import fr.syvara.proxy.config.ProxyProfile;
import fr.syvara.proxy.config.ProxyType;
import fr.syvara.proxy.net.KillSwitch;
import fr.syvara.proxy.net.ProxyProbe;
import fr.syvara.proxy.net.ProxyRuntime;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The proxy panel section: status header, profiles list, profile editor
 * and safety toggles.
 *
 * <p>Connection tests run on a private single-thread daemon executor so
 * painting never blocks on the network.</p>
 */
public final class ProxyView implements OriaEngineSection {

    /**
     * Static, so all ProxyView instances share this one worker and their test tasks run one after
     * another. It is a daemon thread, so a queued or running probe does not keep the JVM alive.
     */
    private static final ExecutorService TESTS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Oria Proxy test");
        t.setDaemon(true);
        return t;
    });

    /**
     * ROW_H is the height of editor fields and profile chips. LABEL_W is the column left of each
     * editor field that holds its label.
     */
    private static final float ROW_H = 16;
    private static final float LABEL_W = 58;

    /**
     * Widgets are cached by string key, so the same instance is reused every frame instead of
     * being rebuilt. chips holds both profile rows ("p" plus index) and type chips ("type." plus
     * enum name).
     */
    private final Map<String, UiSwitch> switches = new HashMap<>();
    private final Map<String, UiButton> buttons = new HashMap<>();
    private final Map<String, UiChip> chips = new HashMap<>();

    // Editor widgets -- one instance per field, repositioned every frame.
    private final UiTextField nameField =
            new UiTextField().maxLength(32).onChange(v -> dirty = true);
    private final UiTextField hostField =
            new UiTextField().maxLength(ProxyProfile.MAX_FIELD).onChange(v -> dirty = true);
    private final UiTextField portField =
            new UiTextField().maxLength(5).onChange(v -> dirty = true);
    private final UiTextField userField =
            new UiTextField().maxLength(ProxyProfile.MAX_FIELD).onChange(v -> dirty = true);
    private final MaskedField passField =
            new MaskedField().maxLength(ProxyProfile.MAX_FIELD).onChange(v -> dirty = true);

    /**
     * Index into cfg.profiles of the profile shown in the editor, or -1 for none. It can differ
     * from cfg.activeIndex. The editor, save and delete all work on this index.
     */
    private int editing = -1;
    /**
     * Type choice of the draft. Only save copies it into the stored profile.
     */
    private ProxyType draftType = ProxyType.SOCKS5;
    private boolean dirty;
    /**
     * Set by the first Delete click and acted on by the second. load clears it, so switching
     * profiles disarms it.
     */
    private boolean confirmDelete;
    /**
     * Feedback line set through info. A non-null testResult is shown in its place.
     */
    private String message;
    private int messageColor;
    /**
     * These three are written on the TESTS thread and read while painting, hence volatile. testing
     * also disables and relabels the Test button.
     */
    private volatile boolean testing;
    private volatile String testResult;
    private volatile boolean testOk;

    public ProxyView() {
        ProxyConfig cfg = cfg();
        // Opens on the active profile, or with an empty editor (-1) when there are no profiles.
        load(cfg.profiles.isEmpty() ? -1 : cfg.activeIndex);
    }

    private static ProxyConfig cfg() {
        return ProxyRuntime.config();
    }

    // =======================================================================
    @Override
    public float paintEngine(EnginePaint p) {
        ProxyConfig cfg = cfg();
        // If the list has shrunk to editing or fewer entries (for example editing 3 with only
        // indices 0 to 2 left), the editor falls back to the active profile, or to -1.
        if (editing >= cfg.profiles.size()) {
            load(cfg.profiles.isEmpty() ? -1 : cfg.activeIndex);
        }

        float y = paintStatus(p, cfg, p.y);
        y += 10;

        // The left column is 30% of the width clamped to 110..150. For example w=400 gives 120,
        // w=600 gives 150 and w=300 gives 110. The right column gets the rest after a 12 gap.
        float leftW = Math.min(150, Math.max(110, p.w * 0.30f));
        float gap = 12;
        float rightX = p.x + leftW + gap;
        float rightW = p.w - leftW - gap;

        float leftEnd = paintProfiles(p, cfg, p.x, y, leftW);
        float rightEnd = paintEditor(p, cfg, rightX, y, rightW);
        // Both columns start at the same y, so the next block starts below the taller one.
        y = Math.max(leftEnd, rightEnd) + 10;

        y = paintSafety(p, cfg, y);
        // Height consumed relative to the section top, plus 8 of bottom padding.
        return y - p.y + 8;
    }

    // =======================================================================
    // Status header
    // =======================================================================

    private float paintStatus(EnginePaint p, ProxyConfig cfg, float y) {
        float h = 44f;
        UiCard.draw(p.g, p.x, y, p.w, h);

        KillSwitch.State state = KillSwitch.state();
        ProxyRuntime.Snapshot s = ProxyRuntime.snapshot();
        // Dot colour per kill switch state. The switch covers every state, so a new state must be
        // added here.
        int dot = switch (state) {
            case OFF -> OriaTheme.WARN_TEXT;
            case READY -> OriaTheme.ACCENT;
            case ACTIVE -> OriaTheme.OK;
            case LOST, BLOCKED -> OriaTheme.ERR;
        };
        // Locale.ROOT keeps the key stable in locales with special case rules, such as Turkish
        // dotless i.
        String title = OriaLang.get("oria.proxy.state." + state.name().toLowerCase(Locale.ROOT));
        String detail = switch (state) {
            case OFF -> OriaLang.get("oria.proxy.detail.off");
            case READY -> OriaLang.get("oria.proxy.detail.ready",
                    s.profile().displayName(), s.profile().type().label, s.profile().endpoint());
            // A negative latency selects the message variant without a number.
            case ACTIVE -> KillSwitch.lastLatencyMs() >= 0
                    ? OriaLang.get("oria.proxy.detail.active",
                    s.profile() == null ? "" : s.profile().displayName(),
                    KillSwitch.lastLatencyMs())
                    : OriaLang.get("oria.proxy.detail.active_nolat",
                    s.profile() == null ? "" : s.profile().displayName());
            // LOST and BLOCKED show a translated reason key and fall back to a generic key when
            // the reason is null.
            case LOST -> OriaLang.get("oria.proxy.detail.lost",
                    OriaLang.get(KillSwitch.lostKey() == null
                            ? "oria.proxy.fail.other" : KillSwitch.lostKey()));
            case BLOCKED -> OriaLang.get("oria.proxy.detail.blocked",
                    OriaLang.get(s.blockKey() == null
                            ? "oria.proxy.error.no_profile" : s.blockKey()));
        };

        OriaDraw.fillRound(p.g, p.x + 10, y + 11, 7, 7, 3.5f, dot);
        // Reserves 90 units on the right of the card for the master label and switch.
        float textW = p.w - 90;
        OriaText.drawIn(p.g, title, p.x + 22, y + 7, textW, 14, 9, OriaText.OriaFont.BOLD,
                OriaTheme.TEXT, false);
        OriaText.drawIn(p.g, OriaText.ellipsize(detail, textW, 6.5f, OriaText.OriaFont.REGULAR),
                p.x + 22, y + 23, textW, 12, 6.5f, OriaText.OriaFont.REGULAR,
                state == KillSwitch.State.OFF ? OriaTheme.WARN_TEXT : OriaTheme.TEXT_HELP, false);

        // Master switch, right aligned.
        String label = OriaLang.get("oria.proxy.enabled");
        // The label is right-aligned to end 36 from the edge, which leaves 6 before the switch
        // placed at 30 from the edge.
        float lw = OriaText.width(label, 7, OriaText.OriaFont.MEDIUM);
        OriaText.drawIn(p.g, label, p.x + p.w - 36 - lw, y, lw, h, 7,
                OriaText.OriaFont.MEDIUM, OriaTheme.TEXT_SOFT, false);
        UiSwitch master = switches.computeIfAbsent("enabled",
                k -> new UiSwitch(cfg.enabled, this::setEnabled));
        // The switch is created once but resynced to cfg.enabled every frame, so it follows
        // changes made by other code.
        master.setOn(cfg.enabled);
        // Vertically centred: (44 - 11) / 2 = 16.5 below the card top.
        master.bounds(p.x + p.w - 30, y + (h - 11) * 0.5f, 20, 11);
        p.add(master);

        return y + h;
    }

    private void setEnabled(boolean on) {
        ProxyConfig cfg = cfg();
        cfg.enabled = on;
        // Turning the proxy off clears a pending load error.
        if (cfg.loadError != null && !on) cfg.loadError = null;
        // The config is changed in place, saved, then published to the runtime. resetLost follows,
        // in the same order as select and save.
        cfg.save();
        ProxyRuntime.publish();
        KillSwitch.resetLost();
    }

    // =======================================================================
    // Profiles list
    // =======================================================================

    private float paintProfiles(EnginePaint p, ProxyConfig cfg, float x, float y, float w) {
        y = OriaSection.group(p.g, OriaLang.get("oria.proxy.group.profiles"), x, y, w);
        if (cfg.profiles.isEmpty()) {
            y = OriaSection.hint(p.g, OriaLang.get("oria.proxy.no_profiles"), x, y, w);
        }

        for (int i = 0; i < cfg.profiles.size(); i++) {
            ProxyConfig.Entry entry = cfg.profiles.get(i);
            int index = i;
            // active marks the profile in use (shown as a dot) and editing marks the one in the
            // editor (selected). The two can differ.
            boolean active = i == cfg.activeIndex;
            // The callback captures the position, not the entry. That is why delete drops every
            // "p" key, so chips are rebuilt with indices that match the shortened list.
            UiChip chip = chips.computeIfAbsent("p" + i,
                    k -> new UiChip("", false, () -> select(index)));
            // Names are user-controlled: bound before drawing.
            chip.setLabel(OriaText.ellipsize(entry.profile.displayName(), w - 26, 6,
                    OriaText.OriaFont.MEDIUM));
            chip.setSelected(i == editing);
            // Dot colour 0 is passed for profiles that are not active. The active one's colour
            // depends on whether the proxy is enabled.
            chip.dot(active ? (cfg.enabled ? OriaTheme.OK : OriaTheme.OFF) : 0);
            chip.bounds(x, y, w, 15);
            p.add(chip);
            // Rows step 19 (16 + 3) while each chip is 15 tall.
            y += ROW_H + 3;
        }

        y += 2;
        addButton(p, "new", UiButton.Variant.GHOST,
                "+ " + OriaLang.get("oria.proxy.new_profile"), x, y, w,
                this::addProfile, false);
        // Button height 18 plus 6 spacing.
        return y + 18 + 6;
    }

    private void select(int index) {
        ProxyConfig cfg = cfg();
        // Out-of-range indices are ignored. A valid index becomes both the active profile and the
        // one loaded into the editor.
        if (index < 0 || index >= cfg.profiles.size()) return;
        boolean changed = cfg.activeIndex != index;
        cfg.activeIndex = index;
        cfg.save();
        // Selecting an endpoint must never inherit a lock earned by its
        // predecessor.
        ProxyRuntime.publish();
        KillSwitch.resetLost();
        load(index);
        // The applies-next notice appears only when the active profile really changed and a
        // proxied connection is open. It is set after load, because load clears message.
        if (changed && KillSwitch.hasProxiedConnection()) {
            info(OriaLang.get("oria.proxy.applies_next"), OriaTheme.WARN_TEXT);
        }
    }

    private void addProfile() {
        ProxyConfig cfg = cfg();
        // The default name takes the count after adding, e.g. with two profiles the new name gets
        // 3. Selecting it makes it active and opens it in the editor.
        cfg.profiles.add(new ProxyConfig.Entry(ProxyProfile.blank(
                OriaLang.get("oria.proxy.new_profile_name", cfg.profiles.size() + 1)), false));
        select(cfg.profiles.size() - 1);
    }

    // =======================================================================
    // Editor
    // =======================================================================

    /** Fills the editor fields from the profile at {@code index}, or blanks them. */
    private void load(int index) {
        ProxyConfig cfg = cfg();
        editing = index;
        // Resets all draft state (dirty flag, delete arm, feedback and test result) before
        // refilling the fields.
        dirty = false;
        confirmDelete = false;
        message = null;
        testResult = null;
        ProxyConfig.Entry entry = index >= 0 && index < cfg.profiles.size()
                ? cfg.profiles.get(index) : null;
        // With no entry, a blank profile with an empty name clears every field.
        ProxyProfile p = entry == null ? ProxyProfile.blank("") : entry.profile;
        nameField.setText(p.name());
        hostField.setText(p.host());
        // The port is shown as a decimal string. draft() parses it back.
        portField.setText(String.valueOf(p.port()));
        userField.setText(p.username());
        passField.setText(p.password());
        draftType = p.type();
        // Never render a failed decryption as an empty secret the user
        // could save back: say so.
        passField.placeholder(OriaLang.get(entry != null && entry.credentialsUnreadable
                ? "oria.proxy.placeholder.pass_unreadable" : "oria.proxy.placeholder.optional"));
        hostField.placeholder(OriaLang.get("oria.proxy.placeholder.host"));
        userField.placeholder(OriaLang.get("oria.proxy.placeholder.optional"));
    }

    private float paintEditor(EnginePaint p, ProxyConfig cfg, float x, float y, float w) {
        y = OriaSection.group(p.g, OriaLang.get("oria.proxy.group.profile"), x, y, w);
        // With nothing loaded, only a hint is drawn and no field or button is added, so no click
        // can reach save, test or delete.
        if (editing < 0) {
            return OriaSection.hint(p.g, OriaLang.get("oria.proxy.no_profiles"), x, y, w);
        }

        y = fieldRow(p, x, y, w, "oria.proxy.field.name", nameField);
        y = typeRow(p, x, y, w);

        // Host + port share the row.
        float portW = 46;
        label(p, x, y, "oria.proxy.field.host");
        // The host field takes what the fixed 46-wide port field leaves. For example w=250 gives
        // 250 - 58 - 46 - 6 = 140.
        hostField.bounds(x + LABEL_W, y, w - LABEL_W - portW - 6, ROW_H);
        p.add(hostField);
        portField.bounds(x + w - portW, y, portW, ROW_H);
        p.add(portField);
        y += ROW_H + 6;

        y = fieldRow(p, x, y, w, "oria.proxy.field.user", userField);
        label(p, x, y, "oria.proxy.field.pass");
        passField.bounds(x + LABEL_W, y, w - LABEL_W, ROW_H);
        p.add(passField);
        y += ROW_H + 10;

        // Action buttons.
        float bw = (w - 12) / 3;
        addButton(p, "save", UiButton.Variant.PRIMARY, OriaLang.get("oria.proxy.save"),
                x, y, bw, this::save, false);
        addButton(p, "test", UiButton.Variant.SECONDARY,
                OriaLang.get(testing ? "oria.proxy.testing" : "oria.proxy.test"),
                x + bw + 6, y, bw, this::test, testing);
        addButton(p, "delete", UiButton.Variant.DANGER,
                OriaLang.get(confirmDelete ? "oria.proxy.delete_confirm" : "oria.proxy.delete"),
                x + 2 * (bw + 6), y, bw, this::delete, false);
        y += 18 + 6;

        // Feedback line, bounded -- never a raw exception.
        String shown = message;
        int color = messageColor;
        String test = testResult;
        if (test != null) {
            shown = test;
            color = testOk ? OriaTheme.OK_TEXT : OriaTheme.ERR;
        } else if (shown == null && dirty) {
            shown = OriaLang.get("oria.proxy.unsaved");
            color = OriaTheme.WARN_TEXT;
        }
        if (shown != null) {
            OriaText.drawIn(p.g, OriaText.ellipsize(shown, w, 6.5f, OriaText.OriaFont.MEDIUM),
                    x, y, w, 12, 6.5f, OriaText.OriaFont.MEDIUM, color, false);
            y += 12 + 2;
        }
        return y;
    }

    /**
     * Label on the left, field filling the rest of the row. Returns the y of the next row after a
     * 6 gap.
     */
    private float fieldRow(EnginePaint p, float x, float y, float w, String key, UiTextField field) {
        label(p, x, y, key);
        field.bounds(x + LABEL_W, y, w - LABEL_W, ROW_H);
        p.add(field);
        return y + ROW_H + 6;
    }

    private float typeRow(EnginePaint p, float x, float y, float w) {
        label(p, x, y, "oria.proxy.field.type");
        float cx = x + LABEL_W;
        // One chip per ProxyType, laid out left to right at its preferred width plus 6 padding
        // with 6 gaps. Keying by type name keeps each cached callback tied to the right type.
        for (ProxyType t : ProxyType.values()) {
            UiChip chip = chips.computeIfAbsent("type." + t.name(),
                    k -> new UiChip(t.label, false, () -> {
                        // Re-clicking the current type does not mark the draft dirty.
                        if (draftType != t) {
                            draftType = t;
                            dirty = true;
                        }
                    }));
            chip.setSelected(draftType == t);
            float cw = chip.preferredWidth() + 6;
            chip.bounds(cx, y + 1, cw, 14);
            p.add(chip);
            cx += cw + 6;
        }
        return y + ROW_H + 6;
    }

    private static void label(EnginePaint p, float x, float y, String key) {
        OriaText.drawIn(p.g, OriaLang.get(key), x, y, LABEL_W - 6, ROW_H, 6.5f,
                OriaText.OriaFont.MEDIUM, OriaTheme.TEXT_HELP, false);
    }

    private void addButton(EnginePaint p, String key, UiButton.Variant v, String label,
                           float x, float y, float w, Runnable action, boolean disabled) {
        // The variant is fixed when the button is first created. Label, action and disabled state
        // are refreshed every frame.
        UiButton b = buttons.computeIfAbsent(key, k -> new UiButton(v, label, action));
        b.setLabel(label);
        b.setAction(action);
        b.setDisabled(disabled);
        b.bounds(x, y, w, 18);
        p.add(b);
    }

    /**
     * Builds an unsaved profile from the fields without storing it. The port is trimmed, so " 1080
     * " parses to 1080. An empty or non-numeric port shows an error and returns null, and callers
     * stop. Range and other checks are left to ProxyProfile.validate, which each caller runs.
     */
    private ProxyProfile draft() {
        int port;
        try {
            port = Integer.parseInt(portField.text().trim());
        } catch (NumberFormatException e) {
            info(OriaLang.get("oria.proxy.error.port_invalid"), OriaTheme.ERR);
            return null;
        }
        return new ProxyProfile(nameField.text(), draftType,
                hostField.text(), port, userField.text(), passField.text());
    }

    private void save() {
        ProxyConfig cfg = cfg();
        // Also rejects a stale editing index, so a click cannot write past the list.
        if (editing < 0 || editing >= cfg.profiles.size()) return;
        ProxyProfile next = draft();
        if (next == null) return;
        String error = next.validate();
        if (error != null) {
            info(OriaLang.get(error), OriaTheme.ERR);
            return;
        }
        // Records whether the active profile changes or its contents differ. This decides between
        // the applies-next notice and the saved notice.
        boolean switching = cfg.activeIndex != editing
                || !next.equals(cfg.profiles.get(editing).profile);
        // The entry is updated in place and the edited profile becomes the active one.
        cfg.profiles.get(editing).update(next);
        cfg.activeIndex = editing;
        cfg.save();
        ProxyRuntime.publish();
        // Editing the active endpoint must never inherit a lock earned by
        // the one it replaced.
        KillSwitch.resetLost();
        dirty = false;
        // Re-read the stored profile rather than trusting whatever the
        // editor held.
        load(editing);
        // The notice is set after load, because load clears message.
        if (switching && KillSwitch.hasProxiedConnection()) {
            info(OriaLang.get("oria.proxy.applies_next"), OriaTheme.WARN_TEXT);
        } else {
            info(OriaLang.get("oria.proxy.saved"), OriaTheme.OK_TEXT);
        }
    }

    private void test() {
        // Ignores clicks while a probe runs, in addition to the button being disabled.
        if (testing) return;
        ProxyProfile draft = draft();
        if (draft == null) return;
        String error = draft.validate();
        if (error != null) {
            info(OriaLang.get(error), OriaTheme.ERR);
            return;
        }
        // State is set on the paint thread before the task is queued, so the button shows testing
        // at once.
        testing = true;
        testResult = null;
        message = null;
        TESTS.execute(() -> {
            try {
                // Handshake first, then public IP lookup, with 6000 and 8000 passed to ProxyProbe.
                // A ProbeException from either step reports its own reason key.
                long ms = ProxyProbe.handshake(draft, 6000);
                String ip = ProxyProbe.publicIp(draft, 8000);
                // testOk is written before the volatile testResult, so a paint that sees the new
                // result also sees its matching flag.
                testOk = true;
                testResult = OriaLang.get("oria.proxy.test.ok", ms, ip);
            } catch (ProxyProbe.ProbeException e) {
                testOk = false;
                testResult = OriaLang.get("oria.proxy.test.fail", OriaLang.get(e.key));
            } catch (Throwable t) {
                testOk = false;
                testResult = OriaLang.get("oria.proxy.test.fail",
                        OriaLang.get("oria.proxy.fail.other"));
            } finally {
                // Runs on every path, so the Test button always re-enables.
                testing = false;
            }
        });
    }

    private void delete() {
        ProxyConfig cfg = cfg();
        if (editing < 0 || editing >= cfg.profiles.size()) return;
        // The first click only arms the confirmation label. The second click deletes.
        if (!confirmDelete) {
            confirmDelete = true;
            return;
        }
        cfg.profiles.remove(editing);
        // Removing an entry before the active one shifts the active one down: active 2, delete 0
        // gives 1. If the deleted entry was the last and active, the index steps back. If the
        // deleted entry was active in the middle, the index is unchanged and now points at the
        // next profile.
        if (cfg.activeIndex > editing || cfg.activeIndex >= cfg.profiles.size()) {
            cfg.activeIndex = Math.max(0, cfg.activeIndex - 1);
        }
        cfg.clampActive();
        cfg.save();
        ProxyRuntime.publish();
        // Drops profile chips only. Type chip keys start with "type." and are kept.
        chips.keySet().removeIf(k -> k.startsWith("p"));
        load(cfg.profiles.isEmpty() ? -1 : cfg.activeIndex);
    }

    private void info(String text, int color) {
        message = text;
        messageColor = color;
        // Clears testResult, because a test result would otherwise hide this message.
        testResult = null;
    }

    // =======================================================================
    // Safety toggles
    // =======================================================================

    private float paintSafety(EnginePaint p, ProxyConfig cfg, float y) {
        y = OriaSection.group(p.g, OriaLang.get("oria.proxy.group.safety"), p.x, y, p.w);
        // Unlike the editor, this toggle saves and publishes immediately, with no draft or dirty
        // state.
        y = OriaSection.toggle(p, switches, "web", y,
                OriaLang.get("oria.proxy.toggle.web"),
                cfg.routeWebTraffic, on -> {
                    cfg.routeWebTraffic = on;
                    cfg.save();
                    ProxyRuntime.publish();
                });
        // The hint is pulled up 3 toward its toggle and followed by 8 of spacing.
        y = OriaSection.hint(p.g, OriaLang.get("oria.proxy.hint.web"), p.x, y - 3, p.w) + 8;

        // Kill switch and storage hints, always visible.
        y = OriaSection.hint(p.g, OriaLang.get("oria.proxy.hint.killswitch"), p.x, y, p.w);
        // The storage hint key is chosen from cfg.usesWeakStorage().
        y = OriaSection.hint(p.g, OriaLang.get(cfg.usesWeakStorage()
                ? "oria.proxy.hint.storage_aes" : "oria.proxy.hint.storage_dpapi"), p.x, y, p.w);
        return y;
    }
}
