/*
 * Marks test engine item stacks as authorized through a boolean data component and shows that
 * state in the tooltip. createAuthorizedStack builds a stack with the flag set to true, and
 * isAuthorized is the check the tooltip relies on.
 */
package sonar.fluxnetworks.common.item;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.register.RegistryItems;

@ParametersAreNonnullByDefault
public final class TestEngineItem extends BlockItem {

    public TestEngineItem(Block block, Properties properties) {
        super(block, properties);
    }

    public static ItemStack createAuthorizedStack() {
        ItemStack stack = new ItemStack(RegistryItems.TEST_ENGINE.get());
        stack.set(FluxDataComponents.TEST_ENGINE_AUTHORIZED, true);
        return stack;
    }

    /**
     * Boolean.TRUE.equals counts both a missing component and an explicit false as unauthorized,
     * so a plain stack without the flag reads false.
     */
    public static boolean isAuthorized(ItemStack stack) {
        return Boolean.TRUE.equals(stack.get(FluxDataComponents.TEST_ENGINE_AUTHORIZED));
    }

    /**
     * Shows the stack's stored authorization state, followed by a usage hint.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        boolean authorized = isAuthorized(stack);
        // The flag picks both the translation key and the colour on the next line: green when
        // authorized, red otherwise.
        String status = authorized ? "tooltip.fluxnetworks.test_engine.authorized"
                : "tooltip.fluxnetworks.test_engine.unauthorized";
        tooltip.add(Component.translatable(status).withStyle(authorized ? ChatFormatting.GREEN : ChatFormatting.RED));
        tooltip.add(Component.translatable("tooltip.fluxnetworks.test_engine.usage").withStyle(ChatFormatting.GRAY));
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
