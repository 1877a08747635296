package sonar.fluxnetworks.api.device;

import javax.annotation.Nonnull;

import net.minecraft.world.entity.player.Player;

/**
 * What a {@link sonar.fluxnetworks.common.connection.FluxMenu} is opened on.
 */
public interface IFluxProvider {

    int getNetworkID();

    void onPlayerOpened(@Nonnull Player player);

    void onPlayerClosed(@Nonnull Player player);
}
