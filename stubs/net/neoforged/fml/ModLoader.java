// Stand-in for NeoForge's mod loading (net.neoforged.fml.ModLoader): constructs each @Mod class with its own
// mod event bus, then posts the events the game posts while starting: a RegisterEvent for each registry,
// then capability, payload and menu screen registration. A class already loaded is skipped.
package net.neoforged.fml;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {

    public static synchronized void load(Class<?>... modClasses) {
        for (Class<?> modClass : modClasses) {
            String modId = modClass.getAnnotation(Mod.class).value();
            if (ModList.get().isLoaded(modId)) {
                continue;
            }
            ModList.get().getModIds().add(modId);
            IEventBus modBus = new EventBus();
            try {
                modClass.getConstructor(IEventBus.class).newInstance(modBus);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct mod " + modId, e);
            }
            for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
                modBus.post(new RegisterEvent(registry));
            }
            modBus.post(new RegisterCapabilitiesEvent());
            modBus.post(new RegisterPayloadHandlersEvent());
            modBus.post(new RegisterMenuScreensEvent());
        }
        Language.inject(null);
    }

    private ModLoader() {
    }
}
