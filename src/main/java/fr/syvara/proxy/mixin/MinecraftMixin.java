/*
 * Replaces the value Minecraft#getProxy() returns. After vanilla computes its proxy, the callback
 * passes that value to ProxyRuntime.webProxy, with null as the first argument, and returns the
 * result instead.
 */
package fr.syvara.proxy.mixin;

import fr.syvara.proxy.net.ProxyRuntime;

import java.net.Proxy;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Passes the value of Minecraft#getProxy() through ProxyRuntime#webProxy. */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

	/**
	 * Injecting at RETURN with cancellable set lets the callback overwrite the vanilla result
	 * rather than only observe it.
	 */
	@Inject(method = "getProxy", at = @At("RETURN"), cancellable = true)
	private void oriaProxy$proxy(CallbackInfoReturnable<Proxy> cir) {
		cir.setReturnValue(ProxyRuntime.webProxy(null, cir.getReturnValue()));
	}
}
