/*
 * Network message carrying a player, a slot index and an NBT compound, which serves as both the
 * payload and its own handler. toBytes writes the player as a dimension id plus an identifier.
 * onMessage hands the index and compound to SaveHelper.setSlotData for the sending player.
 */
package de.brivivel.fixableslots;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;
import net.minecraft.world.World;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public class PacketSetSpecificSlotData implements IMessage, IMessageHandler<PacketSetSpecificSlotData, IMessage> {

    private EntityPlayer player;
    private int slotIndex;
    private NBTTagCompound data;

    public PacketSetSpecificSlotData() {
    }

    public PacketSetSpecificSlotData(@Nonnull EntityPlayer player, int slotIndex, @Nonnull NBTTagCompound data){
        this.player = player;
        this.slotIndex = slotIndex;
        this.data = data;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Fields are read in the same order toBytes writes them (dimension int, player id, slot
        // int, tag), so changing one side alone misaligns everything after it.
        int worldId = buf.readInt();
        UUID playerUUID = new PacketBuffer(buf).func_179253_g();
        this.slotIndex = buf.readInt();
        this.data = ByteBufUtils.readTag(buf);
        World world = DimensionManager.getWorld(worldId);
        // With no loaded world for that dimension, player stays null; onMessage ignores it and
        // uses the connection's sender instead.
        if(world != null){
            this.player = world.func_152378_a(playerUUID);
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        // player must be non-null here, as the constructor's annotation requires.
        buf.writeInt(this.player.func_130014_f_().field_73011_w.getDimension());
        new PacketBuffer(buf).func_179252_a(this.player.func_110124_au());
        buf.writeInt(this.slotIndex);
        ByteBufUtils.writeTag(buf, this.data);
    }

    @Override
    public IMessage onMessage(PacketSetSpecificSlotData message, MessageContext ctx) {
        // The sender comes from the server-side connection handler, so this handler is for
        // messages arriving at the server.
        EntityPlayer sender = ctx.getServerHandler().field_147369_b;
        if(sender != null){
            // The update is wrapped in a lambda and handed to the server instance rather than run
            // inline in the handler.
            FMLCommonHandler.instance().getMinecraftServerInstance().func_152344_a(() -> SaveHelper.setSlotData(sender, message.slotIndex, message.data));
        }
        // Returning null sends no reply message.
        return null;
    }
}
