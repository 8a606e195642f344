/*
 * Round-trips each network payload through its stream codec and compares what comes back by
 * structure rather than by identity. payloads() builds one argument set per case: a display name,
 * the value sent, and a supplier that encodes the value into a fresh buffer and decodes it again.
 * friendly() serves codecs over FriendlyByteBuf and plain() serves codecs over a bare ByteBuf.
 * roundTrips() runs the supplier, compares view() of the sent and decoded values, then checks that
 * no bytes are left unread. view() flattens records, lists and arrays into lists, so payloads
 * holding arrays compare by content.
 */
package tremor.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Array;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import tremor.core.behavior.Stage;
import tremor.core.math.Vec3;
import tremor.core.shape.BumpParams;

/** Every payload's codec gives back what it was given, with every field set, and reads all it wrote. */
class PayloadCodecTest {

    /**
     * The doubles and floats are exactly representable in binary, so assertEquals can compare them
     * without a tolerance. TremorStatePayload appears twice, once full and once from absent(), so
     * both forms of its codec run.
     */
    static Stream<Arguments> payloads() {
        // A negative coordinate is included so a codec that loses the sign of a block position
        // fails.
        BlockPos pos = new BlockPos(-12, 70, 345);
        Vec3 v = new Vec3(1.5, -2.25, 3.125);
        // friendly or plain is chosen by the buffer type the payload's STREAM_CODEC is declared
        // over.
        return Stream.of(
                friendly(TremorBellyPayload.STREAM_CODEC, new TremorBellyPayload(2, 1.5, 64.25, -7.75, 123_456_789L)),
                friendly(TremorBellyStainPayload.STREAM_CODEC,
                        new TremorBellyStainPayload(7, 1.5, 2.5, 3.5, 100L, 200L, 40, 0.75f)),
                friendly(TremorCachePullPayload.STREAM_CODEC,
                        new TremorCachePullPayload(true, pos, 5, -99L, 3, 1234L, true)),
                friendly(TremorCuePayload.STREAM_CODEC, new TremorCuePayload(6, 17, 1.5, 2.5, 3.5, 0.8f, 1.2f, -3)),
                friendly(TremorCutPayload.STREAM_CODEC, new TremorCutPayload(42, 0.25f, 0.75f)),
                friendly(TremorDebugPayload.STREAM_CODEC, new TremorDebugPayload(List.of("one", "two ×", ""))),
                friendly(TremorDepthPayload.STREAM_CODEC,
                        new TremorDepthPayload(500L, 48, 3 << 17, 1.5, 2.5, 3.5, true, 77L, 88L, 99L)),
                plain(TremorDepthSkipPayload.STREAM_CODEC, TremorDepthSkipPayload.INSTANCE),
                friendly(TremorHollowDarkPayload.STREAM_CODEC, new TremorHollowDarkPayload(0.625f)),
                plain(TremorHollowDraughtPayload.STREAM_CODEC,
                        new TremorHollowDraughtPayload(9, List.of(pos, new BlockPos(1, 2, 3)))),
                plain(TremorHollowDrawnPayload.STREAM_CODEC, TremorHollowDrawnPayload.INSTANCE),
                friendly(TremorHuntPayload.STREAM_CODEC, new TremorHuntPayload(true, 1.5, 2.5, 3.5, 0.1f, 0.2f, 0.3f,
                        new long[]{5L, -6L}, 700L, 4.5, 5.5, 6.5, 90f, 0.5f, 0.6f, 0.7f, 2, 1, 4)),
                friendly(TremorLairPayload.STREAM_CODEC, new TremorLairPayload(TremorLairPayload.HEART, 11, 1.5, 2.5,
                        3.5, 123L, 65827f, 400L, 60f, 500L, 3, 0.5f, TremorLairPayload.WORLD)),
                friendly(TremorMarksPayload.STREAM_CODEC, new TremorMarksPayload(3, 4)),
                friendly(TremorMembranePayload.STREAM_CODEC, new TremorMembranePayload(5, true, pos, true, 4, 3,
                        0xF0F0L, 321L, 2, 1000L, 0.5f, 0.25f, 0.75f, 0.125f, -2, new int[]{1, 7},
                        new float[]{0.1f, 0.2f}, new float[]{0.3f, 0.4f})),
                friendly(TremorMiragePayload.STREAM_CODEC, new TremorMiragePayload(List.of(
                        new TremorMiragePayload.Piece(70, 64, 0x55AA33, -0x123456, new int[]{1, 2, 3},
                                new byte[]{0, 1, -1, 2})))),
                friendly(TremorOilPayload.STREAM_CODEC, new TremorOilPayload(true, 1.5, 2.5, 3.5, true, true, true,
                        0.5f, 900L, new long[]{1L, 2L}, true, new long[]{3L}, true, 1100L, 0.25f, true)),
                friendly(TremorReportPayload.STREAM_CODEC, new TremorReportPayload("a report\nof two lines")),
                friendly(TremorRitualPayload.STREAM_CODEC, new TremorRitualPayload(true)),
                friendly(TremorShaftPayload.STREAM_CODEC, new TremorShaftPayload(new long[]{10L, -20L, 30L}, 55L)),
                friendly(TremorSleuthPayload.STREAM_CODEC, new TremorSleuthPayload(12_000L, 10, -64, 300,
                        new int[]{100, 103, 110}, new double[]{10.25, -63.5, 301.0, 9.0, -64.0, 300.125, 12.5, -60.0,
                        299.75}, new int[]{4, 2})),
                friendly(TremorUvPayload.STREAM_CODEC, new TremorUvPayload(true)),
                friendly(TremorWastelandPayload.STREAM_CODEC, new TremorWastelandPayload(TremorWastelandPayload.WAVE,
                        100L, 1.5, 2.5, 0.6, 0.8, 12.5, 4.5, 200L, 300L, 7.5, 64.0, -7.5,
                        TremorWastelandPayload.LOOK_OIL, 8, 0.25, 0.75, new long[]{1L, 2L}, new double[]{0.5, 1.5},
                        400L)),
                friendly(TremorStatePayload.STREAM_CODEC, new TremorStatePayload(-7, true, 5000L, v, Vec3.UNIT_Y,
                        Vec3.UNIT_X, new Vec3(0.1, 0, -0.2), 1.75f, 0.5f, Stage.HUNTING, 37, 1f, new Vec3(4, 5, 6))),
                friendly(TremorStatePayload.STREAM_CODEC, TremorStatePayload.absent(12, 6000L)),
                friendly(TremorShapePayload.STREAM_CODEC,
                        new TremorShapePayload(3, new BumpParams(2.0, 2.0, 3.0, 2.0, 3.0, 2.0, 0.3, 0.15, 0.4))),
                friendly(TremorBlackoutPayload.STREAM_CODEC, new TremorBlackoutPayload(true, 40, 0x040406, 0.5f)),
                friendly(TremorAwakeningPayload.STREAM_CODEC, new TremorAwakeningPayload(true,
                        TremorAwakeningPayload.Phase.SWALLOWING, new UUID(0x1234L, -0x5678L), v)),
                friendly(TremorHollowStatePayload.STREAM_CODEC, new TremorHollowStatePayload(4,
                        List.of(pos, new BlockPos(0, -5, 9)), 30, 24.5, v, 0.625)),
                friendly(TremorStepRipplePayload.STREAM_CODEC, new TremorStepRipplePayload(-1, v, 777L, 0.5f)));
    }

    /**
     * "{0}" shows the payload's simple class name, so the two TremorStatePayload cases share one
     * name.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("payloads")
    void roundTrips(String name, Object sent, Supplier<List<Object>> trip) throws ReflectiveOperationException {
        // Encoding and decoding happen here, not in the provider, so a codec that throws fails
        // only its own case.
        List<Object> back = trip.get();
        // Records compare array components by reference, so both sides go through view() first.
        assertEquals(view(sent), view(back.get(0)));
        // A nonzero count means decode reads fewer bytes than encode writes, which would leave the
        // next packet misaligned.
        assertEquals(0, back.get(1), "bytes left unread");
    }

    /** A codec over FriendlyByteBuf. */
    private static <T> Arguments friendly(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        // The cast gives the lambda a target type, since Arguments.of takes plain Object varargs.
        return Arguments.of(value.getClass().getSimpleName(), value, (Supplier<List<Object>>) () -> {
            // Each run gets a new unpooled buffer, so no bytes carry over between cases.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            codec.encode(buf, value);
            // List.of rejects null elements, so a codec that decodes to null fails here with a
            // NullPointerException.
            return List.of(codec.decode(buf), buf.readableBytes());
        });
    }

    /** A codec over a bare ByteBuf. */
    private static <T> Arguments plain(StreamCodec<ByteBuf, T> codec, T value) {
        // This mirrors friendly(); it is used by the INSTANCE singletons and by
        // TremorHollowDraughtPayload.
        return Arguments.of(value.getClass().getSimpleName(), value, (Supplier<List<Object>>) () -> {
            ByteBuf buf = Unpooled.buffer();
            codec.encode(buf, value);
            return List.of(codec.decode(buf), buf.readableBytes());
        });
    }

    /** Records as lists of their components and arrays as lists, so payloads holding arrays compare by content. */
    private static Object view(Object o) throws ReflectiveOperationException {
        List<Object> out = new ArrayList<>();
        // Nested records, lists and arrays inside a component are flattened the same way through
        // the recursive call.
        if (o instanceof Record r) {
            // The type name comes first, so two record types with equal components still compare
            // unequal.
            out.add(r.getClass().getSimpleName());
            for (RecordComponent c : r.getClass().getRecordComponents()) out.add(view(c.getAccessor().invoke(r)));
        } else if (o instanceof List<?> list) {
            for (Object e : list) out.add(view(e));
        } else if (o != null && o.getClass().isArray()) {
            // Array.get boxes each element and the elements are not viewed further, so an array of
            // arrays would still compare by reference.
            for (int i = 0; i < Array.getLength(o); i++) out.add(Array.get(o, i));
        } else {
            // Null, numbers, strings, enums and other values are returned unchanged and compared
            // by their own equals.
            return o;
        }
        // The result is a List, so two views compare element by element, e.g. a long[] {5, -6}
        // against a decoded copy holding the same values.
        return out;
    }
}
