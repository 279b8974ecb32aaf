/*
 * Decides how an outgoing connection and the HTTP traffic from Oria leave the machine: directly,
 * through the active proxy profile, or blocked. publish turns the mutable ProxyConfig into an
 * immutable Snapshot and stores it in a volatile field. plan, webProxy and webProxyOrThrow each
 * read that field once, so a single decision never mixes two configs. init must run before
 * anything else: it loads the config, publishes, then calls the install methods of
 * ProxyAuthenticator and OriaProxySelector. When the proxy is enabled but unusable, remote traffic
 * is blocked, while local targets still go direct.
 */
package fr.syvara.proxy.net;

import fr.syvara.lib.OriaLang;
import fr.syvara.proxy.OriaProxy;
import fr.syvara.proxy.config.ProxyConfig;
import fr.syvara.proxy.config.ProxyProfile;
import fr.syvara.proxy.config.ProxyType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Path;

/**
 * @oria Runtime de routage : à partir de la config + la cible sortante,
 *       calcule comment la connexion doit sortir — {@link Route#DIRECT direct},
 *       {@link Route#PROXY par le proxy actif}, ou {@link Route#BLOCK coupée}.
 *
 * <p><b>Kill switch / fail-closed :</b> si le proxy est activé mais n'a pas
 * de profil actif valide, ou si un identifiant ne se déchiffre plus, le trafic
 * distant est bloqué — jamais de repli silencieux en clair. Les cibles
 * locales ne sont jamais affectées.
 *
 * <p>Le trafic HTTP d'Oria ({@link #webProxy}) est routé selon la même
 * logique quand le routage du trafic web est actif (kill switch identique :
 * blackhole si profil invalide). */
public final class ProxyRuntime
{
    /** Timeout de connexion, en millisecondes. */
    public static final int CONNECT_TIMEOUT_MS = 10_000;

    public enum Route
    {
        /**
         * Chosen by plan when the proxy is disabled or the target is local.
         */
        DIRECT,
        /** Passer par le proxy du snapshot (voir {@link Plan#profile}). */
        PROXY,
        /** Fail-closed : couper la connexion (voir {@link Plan#blockKey}). */
        BLOCK
    }

    /** Instantané publié : tout ce qui doit valoir ensemble, pour qu'une
     *  requête ne reçoive jamais un mélange de deux configs. */
    public record Snapshot(boolean enabled, ProxyProfile profile, String blockKey, boolean routeWeb)
    {
        /** Relaie effectivement par le proxy (activé + profil valide). */
        public boolean proxying() { return enabled && profile != null && blockKey == null; }

        /** Kill switch : proxy activé mais inutilisable, trafic distant à couper. */
        public boolean blocking() { return enabled && !proxying(); }
    }

    /** Plan d'une connexion sortante. */
    public record Plan(Route route, ProxyProfile profile, String blockKey) {}

    /**
     * Snapshot in force before init; publish also uses it while the config is still null. Web
     * routing is off in it.
     */
    private static final Snapshot OFF_SNAPSHOT = new Snapshot(false, null, null, false);
    /** Proxy injoignable (loopback, port 9) renvoyé quand le kill switch
     *  s'applique au trafic web. */
    private static final Proxy BLACKHOLE = new Proxy(Proxy.Type.HTTP,
            new InetSocketAddress(InetAddress.getLoopbackAddress(), 9));

    /**
     * Volatile so that any thread sees the latest published snapshot without locking; all writes
     * go through the synchronized init and publish.
     */
    private static volatile Snapshot snapshot = OFF_SNAPSHOT;
    /**
     * Null until init has run; a non-null value is also the signal that init has already been
     * done.
     */
    private static ProxyConfig config;

    private ProxyRuntime() {}

    /** Init idempotent : charge la config, publie le snapshot initial,
     *  puis installe l'authentificateur et le sélecteur global. */
    public static synchronized void init(Path configDir)
    {
        // A second call returns here, without reloading the config or installing anything again.
        if (config != null) return;
        config = ProxyConfig.load(configDir);
        // Publishing first means the snapshot and the authenticator's active profile are already
        // set when the installs run.
        publish();
        ProxyAuthenticator.install();
        OriaProxySelector.install();
        // Read once into a local so the log line describes a single snapshot.
        Snapshot s = snapshot;
        OriaProxy.LOGGER.info("Oria Proxy ready: {}", s.enabled
                ? s.proxying() ? "via " + s.profile : "BLOCKING (" + s.blockKey + ")" : "disabled");
    }

    /** Accès à la config après {@link #init} (null avant). */
    public static ProxyConfig config() { return config; }

    /** Republie le snapshot depuis la config courante : à appeler après
     *  toute mutation de la config pour que l'authentificateur ET le
     *  trafic suivant voient la nouveauté. */
    public static synchronized void publish()
    {
        ProxyConfig c = config;
        if (c == null || !c.enabled)
        {
            // Disabled: the routeWebTraffic flag is kept, but no profile is given to the
            // authenticator.
            snapshot = c == null ? OFF_SNAPSHOT : new Snapshot(false, null, null, c.routeWebTraffic);
            ProxyAuthenticator.setActive(null);
            return;
        }
        ProxyConfig.Entry active = c.active();
        // The first failing check gives the block key: load error, then no active profile, then
        // unreadable credentials, then validate. Each check runs only while block is still null,
        // which also keeps active from being dereferenced when it is null. For example, no load
        // error and no active entry gives the no_profile key, and the next two checks are skipped.
        String block = c.loadError;
        if (block == null && active == null) block = "oria.proxy.error.no_profile";
        if (block == null && active.credentialsUnreadable) block = "oria.proxy.error.credentials_unreadable";
        if (block == null) block = active.profile.validate();
        ProxyProfile profile = active == null ? null : active.profile;
        // The profile is stored only when there is no block key, so proxying() is true exactly
        // when this check found nothing wrong.
        snapshot = new Snapshot(true, block == null ? profile : null, block, c.routeWebTraffic);
        ProxyAuthenticator.setActive(block == null ? profile : null);
    }

    public static Snapshot snapshot() { return snapshot; }

    /**
     * @oria Décide le sort d'une connexion sortante vers {@code target}.
     */
    public static Plan plan(InetSocketAddress target)
    {
        // Single volatile read; every branch below uses this same snapshot.
        Snapshot s = snapshot;
        if (!s.enabled) return new Plan(Route.DIRECT, null, null); // proxy désactivé
        // Local targets go direct before the kill-switch test, so blocking never cuts local
        // traffic.
        if (NetUtil.isLocalTarget(target))                // jamais de kill switch local
            return new Plan(Route.DIRECT, null, null);
        if (!s.proxying()) return new Plan(Route.BLOCK, null, s.blockKey);
        return new Plan(Route.PROXY, s.profile, null);
    }

    /** Construit le {@link Proxy} JDK correspondant à un profil. */
    public static Proxy javaProxy(ProxyProfile p)
    {
        // SOCKS5 maps to a SOCKS proxy; every other profile type is treated as HTTP.
        Proxy.Type type = p.type() == ProxyType.SOCKS5 ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
        // The address is created unresolved, so no DNS lookup happens when the Proxy is built.
        return new Proxy(type, InetSocketAddress.createUnresolved(p.host(), p.port()));
    }

    /**
     * @oria Routage du trafic HTTP d'Oria. Renvoie le proxy à utiliser pour
     *       {@code host} : celui du snapshot si le proxy et le routage web
     *       sont actifs ; une blackhole si le kill switch s'applique ;
     *       {@code fallback} sinon (routage web désactivé, proxy off ou
     *       hôte local).
     */
    public static Proxy webProxy(String host, Proxy fallback)
    {
        Snapshot s = snapshot;
        // The fallback wins if any one of three holds: proxy off, web routing off, or a local
        // host.
        if (!s.enabled || !s.routeWeb || NetUtil.isLocalHost(host))
            return fallback;
        // When blocking, the loopback port-9 proxy is returned, so the request fails instead of
        // going out in the clear.
        return s.proxying() ? javaProxy(s.profile) : BLACKHOLE;
    }

    /** Comme {@link #webProxy} mais lève une {@link IOException} au lieu de
     *  renvoyer la blackhole. */
    public static Proxy webProxyOrThrow(String host, Proxy fallback) throws IOException
    {
        Proxy p = webProxy(host, fallback);
        // Identity check against the private BLACKHOLE instance; a caller's fallback cannot be
        // that object. The exception message is built from the localized block key.
        if (p == BLACKHOLE)
            throw new IOException(OriaLang.get("oria.proxy.kill.blocked",
                    OriaLang.get(snapshot.blockKey)));
        return p;
    }
}
