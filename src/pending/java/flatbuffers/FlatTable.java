package flatbuffers;

import java.nio.ByteBuffer;

public abstract class FlatTable {
    /// Used to hold the position of the table.
    protected int bb_pos;
    /// The underlying ByteBuffer to hold the data of the Table.
    protected ByteBuffer bb;

    /**
     * Follows a 32-bit relative offset stored at offset. For example, offset 8 holding 12 gives
     * 20.
     */
    protected int indirect(int offset) {
        return offset + bb.getInt(offset);
    }

    /**
     * Slots beyond the vtable's length read as 0, meaning the field is absent.
     */
    protected int getOffset(int vtable_offset) {
        return (vtable_offset < vtabLength) ? bb.getShort(vtabStart + vtable_offset) : 0;
    }

    /**
     * Points this table at the given position of the buffer and reads the start and length of
     * its vtable. A null buffer resets all positions to 0.
     *
     * @param bb_offset position of the table in the buffer
     * @param _bb the buffer holding the table
     */
    protected void initialize(int bb_offset, ByteBuffer _bb) {
        bb = _bb;
        if (bb != null) {
            bb_pos = bb_offset;
            // The table begins with a signed offset back to its vtable; the vtable's first short
            // holds its length.
            vtabStart = bb_pos - bb.getInt(bb_pos);
            vtabLength = bb.getShort(vtabStart);
        } else {
            bb_pos = 0;
            vtabStart = 0;
            vtabLength = 0;
        }
    }

    VTableDefaults defaults = VTableDefaults.getDefault();

    /**
     * Vector data starts after its 4-byte length prefix.
     */
    protected int vectorStart(int indirectVectorOffset) {
        indirectVectorOffset += bb_pos;
        indirectVectorOffset += bb.getInt(indirectVectorOffset);
        return indirectVectorOffset + 4;
    }

    protected int getVectorLength(int indirectVectorOffset) {
        indirectVectorOffset += bb_pos;
        indirectVectorOffset += bb.getInt(indirectVectorOffset);
        return bb.getInt(indirectVectorOffset);
    }

    private int vtabStart; // the start of the vTable
    private int vtabLength;
}
