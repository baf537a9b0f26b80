package com.cylelia.jimi;

/**
 * <p>
 * DCT and Quantization support for the JPEG encoder
 * </p>
 */
public class JpegBlockEncoder
{
    static final short BLOCK_SIZE = 8;
    static final short LEVEL_SHIFT = 128;
    static final short MAX_COMPONENTS = 10;
    
    static final short[] ZIGZAG =
    {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
    };
    
    /**
     * <p>
     * Memory buffer where DCT is performed
     * </p>
     */
    static int[] workspace = new int[64];
    
    /**
     * <p>
     * Memory buffers for DCT and quantizer to write output to, one 64-entry
     * buffer per block of the MCU being encoded.
     * </p>
     */
    static int[][] blockBuffers = new int[MAX_COMPONENTS][64];
    
    /**
     * <p>
     * Forward Discrete Cosine Transform followed by quantization.  Preparatory work
     * such as level shift is preformed at this point.
     * </p>
     * @param inputData the image pixel data intended for a 8x8 block
     * @param y1 top row of the block inside inputData
     * @param x1 left column of the block inside inputData
     * @param outputBuffer the final output data as per the DCT transform and quantized
     * @param quantTable the 64-entry quantization table (as per ZIG-ZAG order)
     */
    static void forwardDctQuantize(final short[][] inputData, int y1, int x1, final int[] outputBuffer, final short[] quantTable)
    {
        int hold;
        int workspaceIndex=0;
        // Reads 8 rows from y1 and 8 columns from x1, so inputData must extend that far.
        // Subtracting 128 centres the samples around zero before the DCT.
        for (int i=JpegBlockEncoder.BLOCK_SIZE; --i>=0;)
        {
            int x2 = x1;
            short[] inputRow = inputData[y1++];
            workspace[workspaceIndex++] = inputRow[x2++] - LEVEL_SHIFT;
            workspace[workspaceIndex++] = inputRow[x2++] - LEVEL_SHIFT;
            workspace[workspaceIndex++] = inputRow[x2++] - LEVEL_SHIFT;
            workspace[workspaceIndex++] = inputRow[x2++] - LEVEL_SHIFT;
            workspace[workspaceIndex++] = inputRow[x2++] - LEVEL_SHIFT;
            workspace[workspaceIndex++] = inputRow[x2++] - LEVEL_SHIFT;
            workspace[workspaceIndex++] = inputRow[x2++] - LEVEL_SHIFT;
            workspace[workspaceIndex++] = inputRow[x2++] - LEVEL_SHIFT;      
        }
        
        DctTransform.forwardDct(JpegBlockEncoder.workspace);
        
        //quantization and zig-zag, rounding to nearest
        for (int i = 64; --i >= 0;)
        {
            // ZIGZAG maps zig-zag position i to the row-major index in the workspace. Output and
            // quantTable are both in zig-zag order.
            hold = JpegBlockEncoder.workspace[ZIGZAG[i]];
            
            // Rounds to the nearest value symmetrically about zero, because Java division
            // truncates toward zero. With q = 10, hold = 37 gives 4 and hold = -37 gives -4.
            if (hold < 0)
                outputBuffer[i] = -((-hold + (quantTable[i]>>1)) / quantTable[i]);
            else
                outputBuffer[i] = (hold + (quantTable[i]>>1)) / quantTable[i];
        }
    }
    
    /**
     * <p>
     * Transforms and quantizes every block of each MCU in the given number of
     * MCU rows and hands each finished MCU to the block writer.
     * </p>
     */
    static void encodeBlocks(FrameInfo frameInfo, short[][][] imageData, int blocks)
    {
        short blockIndex;

        //per row per column
        for (int my = 0; my < blocks; my++)
        {
            for (int mx = 0; mx < frameInfo.mcusPerRow; mx++)
            {
                // blockIndex counts blocks across all components of one MCU. The sum of horizontal
                // times vertical sampling must stay below MAX_COMPONENTS (10).
                blockIndex = 0;
                //process the mcu
                for (short component=0; component<frameInfo.componentCount; component++)
                {
                    short[][] componentData = imageData[component];
                    ComponentInfo info = frameInfo.components[component];
                    short[] qt = frameInfo.quantTables[info.quantTableIndex];
                    
                    //per y sampling factor
                    for (short j = 0; j < info.verticalSampling; j++)
                    {
                        //per x sampling factor
                        for (short i = 0; i < info.horizontalSampling; i++, blockIndex++)
                        {
                            // Shifting by 3 multiplies by the block size 8: horizontal sampling 2,
                            // mx = 3, i = 1 gives column 56.
                            forwardDctQuantize(componentData,
                                (my * info.verticalSampling + j) << 3,
                                (mx * info.horizontalSampling + i) << 3,
                                blockBuffers[blockIndex],
                                qt);
                        }
                    }
                }
                
                // blockBuffers are overwritten for the next MCU, so writeMcu must consume them
                // before returning.
                BlockWriter.writeMcu(frameInfo, blockBuffers);
            }
        }
    }    
    
}
