package com.cylelia.jimi;

/**
 * <p>
 * Huffman-codes the quantized blocks of each MCU and writes the bits through JpegMarkerWriter,
 * with a 0x00 stuffed after every 0xFF byte.
 * </p>
 */
public class BlockWriter
{
    static final int ZRL = 0xf0;
    static final int EOB = 0x00;

    /**
     * <p>
     * Writes the blocks of one MCU in the order JpegBlockEncoder fills them: the blocks of each
     * component in turn, as many as its sampling factors give.
     * </p>
     */
    static void writeMcu(FrameInfo frameInfo, int[][] blocks)
    {
        int block = 0;
        for (int component = 0; component < frameInfo.componentCount; component++)
        {
            ComponentInfo info = frameInfo.components[component];
            HuffmanTable dc = frameInfo.dcTables[info.dcTableIndex];
            HuffmanTable ac = frameInfo.acTables[info.acTableIndex];
            for (int n = info.horizontalSampling * info.verticalSampling; --n >= 0; block++)
                writeBlock(frameInfo, info, blocks[block], dc, ac);
        }
    }

    /**
     * <p>
     * The DC coefficient as the difference from the component's last one, then the AC
     * coefficients in zig-zag order as runs of zeros, with ZRL for every 16 zeros before a value
     * and EOB when only zeros are left.
     * </p>
     */
    static void writeBlock(FrameInfo frameInfo, ComponentInfo info, int[] block, HuffmanTable dc, HuffmanTable ac)
    {
        writeValue(frameInfo, dc, 0, block[0] - info.lastDc);
        info.lastDc = block[0];

        int run = 0;
        for (int k = 1; k < 64; k++)
        {
            if (block[k] == 0)
            {
                run++;
                continue;
            }
            for (; run > 15; run -= 16)
                writeCode(frameInfo, ac, ZRL);
            writeValue(frameInfo, ac, run << 4, block[k]);
            run = 0;
        }
        if (run > 0)
            writeCode(frameInfo, ac, EOB);
    }

    /**
     * <p>
     * The code of the symbol (run in the high nibble, bit size of the value in the low one), then
     * the value's bits: as it is when positive, less one when negative.
     * </p>
     */
    static void writeValue(FrameInfo frameInfo, HuffmanTable table, int run, int value)
    {
        int size = 0;
        for (int magnitude = value < 0 ? -value : value; magnitude != 0; magnitude >>= 1)
            size++;
        writeCode(frameInfo, table, run | size);
        if (size > 0)
            writeBits(frameInfo, value < 0 ? value - 1 : value, size);
    }

    static void writeCode(FrameInfo frameInfo, HuffmanTable table, int symbol)
    {
        if (table.codes == null)
            buildCodes(table);
        writeBits(frameInfo, table.codes[symbol], table.codeLengths[symbol]);
    }

    /**
     * <p>
     * Canonical codes: the values in order, the codes of each length counting up from the last
     * code of the length before, shifted left by one.
     * </p>
     */
    static void buildCodes(HuffmanTable table)
    {
        table.codes = new int[256];
        table.codeLengths = new int[256];
        int code = 0;
        int k = 0;
        for (int length = 1; length <= 16; length++)
        {
            for (int i = 0; i < table.codeCounts[length]; i++, code++)
            {
                table.codes[table.values[k]] = code;
                table.codeLengths[table.values[k++]] = length;
            }
            code <<= 1;
        }
    }

    /**
     * <p>
     * Adds the low count bits of bits and writes every whole byte.
     * </p>
     */
    static void writeBits(FrameInfo frameInfo, int bits, int count)
    {
        frameInfo.bitBuffer = (frameInfo.bitBuffer << count) | (bits & ((1 << count) - 1));
        frameInfo.bitCount += count;
        while (frameInfo.bitCount >= 8)
        {
            frameInfo.bitCount -= 8;
            int b = (frameInfo.bitBuffer >> frameInfo.bitCount) & 0xff;
            JpegMarkerWriter.writeByte(frameInfo, b);
            if (b == 0xff)
                JpegMarkerWriter.writeByte(frameInfo, 0);
        }
        frameInfo.bitBuffer &= (1 << frameInfo.bitCount) - 1;
    }

    /**
     * <p>
     * Ends the scan: the last byte is filled up with 1 bits.
     * </p>
     */
    static void flushBits(FrameInfo frameInfo)
    {
        if (frameInfo.bitCount > 0)
            writeBits(frameInfo, 0xff, 8 - frameInfo.bitCount);
    }
}
