/*
 * Builds a flux device item's display name and tooltip from data components on the stack. getName
 * prefers a non-empty custom name stored in the device config. appendHoverText reads that config
 * together with the stored-energy and symbolic-energy components. It adds one line for each value
 * that is present, in a fixed order: network, transfer limit, priority, symbolic energy, then
 * buffer or stored energy. The superclass lines come last.
 */
package sonar.fluxnetworks.common.item;

import java.util.List;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.ChatFormatting;
import net.minecraft.MethodsReturnNonnullByDefault;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.api.FluxTranslate;
import sonar.fluxnetworks.api.energy.EnergyType;
import sonar.fluxnetworks.client.ClientCache;
import sonar.fluxnetworks.common.block.FluxStorageBlock;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.data.FluxDeviceConfigComponent;
import sonar.fluxnetworks.common.data.SymbolEnergyComponent;
import sonar.fluxnetworks.register.RegistryTags;

@MethodsReturnNonnullByDefault
@ParametersAreNonnullByDefault
public class FluxDeviceItem extends BlockItem {

    public FluxDeviceItem(Block block, Properties props) {
        super(block, props);
    }

    @Override
    public Component getName(ItemStack stack) {
        // A missing config, a missing name or an empty string all fall through to the block's
        // default name.
        FluxDeviceConfigComponent config = stack.get(FluxDataComponents.FLUX_CONFIG);
        if (config != null) {
            Optional<String> name = config.customName();
            if (name.isPresent()) {
                String s = name.get();
                if (!s.isEmpty()) {
                    return Component.literal(s);
                }
            }
        }
        return super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        FluxDeviceConfigComponent config = stack.get(FluxDataComponents.FLUX_CONFIG);
        Long storedEnergy = stack.get(FluxDataComponents.STORED_ENERGY);

        if (config != null) {
            // The stored network id is looked up in the client-side cache, and the name is shown
            // only when that network reports itself valid.
            FluxNetwork network = ClientCache.getNetwork(config.networkId());
            if (network.isValid()) {
                tooltip.add(Component.literal(ChatFormatting.BLUE + FluxTranslate.NETWORK_FULL_NAME.get() + ": " +
                        ChatFormatting.RESET + network.getNetworkName()));
            }
            // The limit and priority lines appear only when the stored optional holds a value; the
            // shown number comes from the config's getter.
            if (config.limit().isPresent()) {
                tooltip.add(Component.literal(ChatFormatting.BLUE + FluxTranslate.TRANSFER_LIMIT.get() +
                        ": " + ChatFormatting.RESET + EnergyType.FE.getStorage(config.getLimit())));
            }
            if (config.priority().isPresent()) {
                tooltip.add(Component.literal(ChatFormatting.BLUE + FluxTranslate.PRIORITY.get() + ": " +
                        ChatFormatting.RESET + config.getPriority()));
            }
        }

        SymbolEnergyComponent symbol = stack.get(FluxDataComponents.SYMBOL_ENERGY);
        if (symbol != null) {
            tooltip.add(Component.literal(ChatFormatting.GOLD + "Symbolic Energy: " +
                    ChatFormatting.RESET + symbol.tag().toString()));
        }

        if (storedEnergy != null) {
            // Stacks outside the flux storage tag show their energy as an internal buffer, while
            // tagged storage items show it with a fill percentage.
            if (!stack.is(RegistryTags.FLUX_STORAGE)) {
                tooltip.add(Component.literal(ChatFormatting.BLUE + FluxTranslate.INTERNAL_BUFFER.get() +
                        ": " + ChatFormatting.RESET + EnergyType.FE.getStorage(storedEnergy)));
            } else {
                long energy = storedEnergy;
                // The ratio is capped at 1 and falls back to 0 when the block is not a
                // FluxStorageBlock. For example, 500 stored in a block of capacity 1000 gives 0.5,
                // printed as (50.0%), and 1500 in the same block is capped to (100.0%).
                double percentage = (this.getBlock() instanceof FluxStorageBlock fsb)
                        ? Math.min((double) energy / fsb.getEnergyCapacity(), 1) : 0;
                tooltip.add(Component.literal(ChatFormatting.BLUE + FluxTranslate.ENERGY_STORED.get() +
                        ": " + ChatFormatting.RESET + EnergyType.FE.getStorage(energy) +
                        String.format(" (%.1f%%)", percentage * 100)));
            }
        }

        super.appendHoverText(stack, context, tooltip, flag);
    }
}
