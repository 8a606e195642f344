/*
 * Ships mirage pieces to the client under tremor:mirage; each piece is a 16 by 16 by 16 grid of
 * byte cells plus its heights, colours and palette. The codec writes the piece count and then
 * every piece's fields in order. The decoder rebuilds them into a fresh list sized from that
 * count.
 */
package tremor.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The pieces of a mirage for the client to draw. */
public record TremorMiragePayload(List<Piece> pieces) implements CustomPacketPayload {

    /** No pieces at all. */
    public static final TremorMiragePayload NONE = new TremorMiragePayload(List.of());

    /** One 16x16x16 piece: its heights, colours, palette and cells, index (y*16+z)*16+x. */
    public record Piece(int height, int ground, int grass, int foliage, int[] palette, byte[] cells) {
        /**
         * The & 0xFF reads the byte as 0 to 255 rather than -128 to 127. For x=1, y=2, z=3 the
         * index is (2*16+3)*16+1 = 561. cells must hold 4096 bytes for every coordinate from 0 to
         * 15 to be in range.
         */
        public int at(int x, int y, int z) {
            return cells[(y * 16 + z) * 16 + x] & 0xFF;
        }
    }

    public static final Type<TremorMiragePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "mirage"));
    public static final StreamCodec<FriendlyByteBuf, TremorMiragePayload> STREAM_CODEC =
            StreamCodec.ofMember((value, buf) -> {
                buf.writeVarInt(value.pieces.size());
                for (Piece piece : value.pieces) {
                    buf.writeVarInt(piece.height);
                    buf.writeVarInt(piece.ground);
                    // grass and foliage go as fixed four-byte ints, unlike height and ground,
                    // which are varints.
                    buf.writeInt(piece.grass);
                    buf.writeInt(piece.foliage);
                    buf.writeVarIntArray(piece.palette);
                    buf.writeByteArray(piece.cells);
                }
            }, buf -> {
                // The count read here also sizes the ArrayList up front. NONE's immutable empty
                // list encodes as a single zero count.
                int n = buf.readVarInt();
                List<Piece> pieces = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    pieces.add(new Piece(buf.readVarInt(), buf.readVarInt(), buf.readInt(), buf.readInt(),
                            buf.readVarIntArray(), buf.readByteArray()));
                }
                return new TremorMiragePayload(pieces);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
