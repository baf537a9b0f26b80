/*
 * Gathers the numeric and byte constants that the PNG reading and writing code shares. They
 * include the file signature, the Adam7 pass tables, status codes, colour type, bit-depth, filter
 * and interlace values, and the four-byte chunk type codes. Fields declared in an interface are
 * implicitly public, static and final, so classes such as PngHeaderWriter and
 * PngTransparencyWriter implement this interface and use the names without qualification.
 * PngHeaderWriter writes IHDR_LENGTH, CHUNK_IHDR and a colour type taken from the COLOR_ values,
 * and PngTransparencyWriter writes CHUNK_TRNS. Many constants in different groups share a value,
 * so compare a value only within its own field.
 */
package com.cylelia.jimi;

/**
 * general constants for png decoding/encoding.
 * this is a bundle of numeric constants common to the
 * sub-modules of the png system.
 */
public interface PngConstants {

public static final String VERSION = "0.96";
public static final int VERSION_NUMBER = 96;

// the 8 byte header every png file starts with.
static final byte[] PNG_SIGNATURE =
	new byte[] { (byte)0x89, (byte)0x50, (byte)0x4e, (byte)0x47, (byte)0x0D,(byte)0x0A,(byte)0x1A,(byte)0x0A };

// adam7 interlacing is performed in seven passes.
static final int[] ADAM7_X_START =
{ 0,4,0,2,0,1,0 };

/**
 * The four ADAM7 start and step arrays each have seven entries and are indexed by the same pass
 * number. Pass 0 visits x = 0, 8, 16... on rows y = 0, 8, 16.... Pass 6 starts at x 0 with step 1
 * and at y 1 with step 2, so it covers every pixel of every odd row.
 */
static final int[] ADAM7_X_STEP =
{ 8,8,4,4,2,2,1 };

static final int[] ADAM7_Y_START =
{ 0,0,4,0,2,0,1 };

static final int[] ADAM7_Y_STEP =
{ 8,8,8,4,4,2,2 };

// masks for the above passes.
static final int[] ADAM7_BYTE_MASK =
{ 0x80,0x08,0x88,0x22,0xaa,0x55,0xff };

static final int[] ADAM7_BYTE_SHIFT_MASK =
{ 0xff,0x0f,0xff,0x33,0xff,0x55,0xff };

// status constants.
static final byte ERROR_DATA = (byte)-3;
/**
 * The ERROR_ codes are negative, so they never equal any of the COLOR_ values 0, 2, 3, 4 or 6.
 */
static final byte ERROR_FORMAT = (byte)-2;
/**
 * PngHeaderWriter.chooseColorType stores this in colorType to mean "not chosen yet". When it is
 * still set after the direct and indexed model checks, the writer falls back to 8-bit RGB or RGBA.
 */
static final byte ERROR_NONE = (byte)-1;

// colour type constants, and various numeric byte values.
static final byte COLOR_GRAYSCALE = (byte)0;
static final byte BIT_DEPTH_1 = (byte)0x01;
static final byte SAMPLE_SIZE_1 = (byte)1;
static final byte BIT_DEPTH_2 = (byte)0x02;
static final byte BIT_DEPTH_4 = (byte)0x04;
/**
 * The IHDR compression byte that PngHeaderWriter writes comes from the encoder parameters, not
 * from this field.
 */
static final byte COMPRESSION_DEFLATE = (byte)0;
/**
 * PngHeaderWriter selects this for any IndexColorModel and uses the model's pixel size as the bit
 * depth.
 */
static final byte COLOR_PALETTE = (byte)3;
/**
 * PngHeaderWriter chooses between this and COLOR_RGBA. An explicit alpha parameter decides.
 * Without one, a transparency state of 1 selects RGBA, and any other state selects RGB.
 */
static final byte COLOR_RGB = (byte)2;
static final byte COLOR_RGBA = (byte)6;
static final byte COLOR_GRAY_ALPHA = (byte)4;
static final byte INTERLACE_NONE = (byte)0;
/**
 * FILTER_ADAPTIVE, FILTER_METHOD_DEFAULT and FILTER_NONE are all 0, so a zero in a filter field
 * cannot say which of these names was meant.
 */
static final byte FILTER_ADAPTIVE = (byte)0;
static final byte FILTER_METHOD_DEFAULT = (byte)0;
static final byte PIXEL_ROW_NONE = (byte)0;
static final byte SAMPLE_ZERO = (byte)0;
static final byte INTERLACE_ADAM7 = (byte)1;
static final byte SAMPLE_TWO = (byte)2;
static final byte FILTER_NONE = (byte)0;
static final byte FILTER_SUB = (byte)1;
static final byte FILTER_UP = (byte)2;
static final byte PASS_NONE = (byte)0;
static final byte PASS_ONE = (byte)1;
static final byte PASS_TWO = (byte)2;
static final byte PASS_THREE = (byte)3;
static final byte PASS_FOUR = (byte)4;
static final byte LEVEL_NONE = (byte)0;
static final byte LEVEL_ONE = (byte)1;
static final byte LEVEL_TWO = (byte)2;

// bit flags.
static final int FLAG_ONE = 0x00000001;
static final int FLAG_TWO = 0x00000002;
static final int FLAG_FOUR = 0x00000004;
static final int FLAG_EIGHT = 0x00000008;
static final int FLAG_SIXTEEN = 0x00000010;
static final int FLAG_THIRTY_TWO = 0x00000020;
static final int FLAG_SIXTY_FOUR = 0x00000040;
static final int FLAG_128 = 0x00000080;
static final int FLAG_256 = 0x00000100;
static final int FLAG_512 = 0x00000200;
static final int FLAG_1024 = 0x00000400;

// modes
static final int MODE_NONE = 0;
static final int MODE_ONE = 1;
static final int MODE_TWO = 2;
static final int MODE_THREE = 3;
static final int MODE_FOUR = 4;
static final int MODE_FIVE = 5;

// bit masks
static final int MASK_NONE = 0;
static final int MASK_8 = 8;
static final int MASK_16 = 16;
static final int MASK_32 = 32;
static final int MASK_64 = 64;
static final int MASK_128 = 128;
static final int MASK_248 = 248;

// bit values
static final byte STEP_ZERO = (byte)0;
static final byte STEP_ONE = (byte)1;
static final byte STEP_TWO = (byte)2;
static final byte STEP_THREE = (byte)3;
static final byte STEP_FOUR = (byte)4;
static final byte STEP_FIVE = (byte)5;
static final int SHIFT_ZERO = 0;
static final int SHIFT_ONE = 1;
static final int SHIFT_TWO = 2;
static final int SHIFT_THREE = 3;
static final int OFFSET_ZERO = 0;
static final int OFFSET_ONE = 1;
static final int OFFSET_TWO = 2;
static final int OFFSET_FOUR = 4;
static final int OFFSET_EIGHT = 8;
static final int OFFSET_SIXTEEN = 16;
static final int INDEX_ZERO = 0;
static final int INDEX_ONE = 1;
static final int INDEX_TWO = 2;
static final int INDEX_THREE = 3;
static final int INDEX_FOUR = 4;
static final int INDEX_FIVE = 5;
static final int INDEX_SIX = 6;
static final int INDEX_SEVEN = 7;

// powers of two
static final int WEIGHT_ONE = 1;
static final int WEIGHT_TWO = 2;
static final int WEIGHT_FOUR = 4;
static final int WEIGHT_EIGHT = 8;
static final int WEIGHT_SIXTEEN = 16;
static final int WEIGHT_THIRTY_TWO = 32;
static final int WEIGHT_SIXTY_FOUR = 64;
static final int WEIGHT_128 = 128;
static final int WEIGHT_256 = 256;
static final int WEIGHT_512 = 512;
static final int WEIGHT_1024 = 1024;
static final int WEIGHT_2048 = 2048;
static final int WEIGHT_4096 = 4096;
static final int WEIGHT_8192 = 8192;
static final int WEIGHT_16384 = 16384;
static final int WEIGHT_32768 = 32768;
static final int WEIGHT_65536 = 65536;
static final int WEIGHT_131072 = 131072;
static final int WEIGHT_262144 = 262144;

// code constants
static final int CODE_ONE = 1;
static final int CODE_TWO = 2;
static final int CODE_EIGHT = 8;
static final int CODE_256 = 256;
static final int CODE_THREE = 3;
static final int CODE_EIGHT_ALT = 8;
static final int CODE_ONE_ALT = 1;
static final int CODE_TWO_ALT = 2;
static final int CODE_FOUR = 4;
static final int CODE_EIGHT_ALT2 = 8;
static final int CODE_SIXTEEN = 16;
static final int CODE_THIRTY_TWO = 32;
static final int CODE_SIXTY_FOUR = 64;
static final int CODE_128 = 128;
static final int CODE_256_ALT = 256;
static final int CODE_512 = 512;
static final int CODE_1024 = 1024;
static final int CODE_2048 = 2048;
static final int CODE_4096 = 4096;
static final int CODE_8192 = 8192;
static final int CODE_16384 = 16384;
static final int CODE_32768 = 32768;
static final int CODE_65536 = 65536;
static final int CODE_768 = 768;
static final int CODE_3072 = 3072;
static final int CODE_3840 = 3840;

// critical chunk (must be first).
static final byte[] CHUNK_IHDR = { (byte)0x49, (byte)0x48, (byte)0x44, (byte)0x52 };
/**
 * The 13 bytes are width (4) + height (4) + bit depth, colour type, compression, filter and
 * interlace (1 each), in the order PngHeaderWriter.writeHeader writes them.
 */
static final int IHDR_LENGTH = 13;
// other critical chunks.
static final byte[] CHUNK_IDAT = { (byte)0x49, (byte)0x44, (byte)0x41, (byte)0x54 };
static final byte[] CHUNK_IEND = { (byte)0x49, (byte)0x45, (byte)0x4E, (byte)0x44 };
static final byte[] CHUNK_PLTE = { (byte)0x50, (byte)0x4C, (byte)0x54, (byte)0x45 };
// ancillary chunks (need not appear in this order).
static final byte[] CHUNK_BKGD = { (byte)0x62, (byte)0x4B, (byte)0x47, (byte)0x44 };
static final byte[] CHUNK_CHRM = { (byte)0x63, (byte)0x48, (byte)0x52, (byte)0x4D };
static final byte[] CHUNK_GAMA = { (byte)0x67, (byte)0x41, (byte)0x4D, (byte)0x41 };
static final byte[] CHUNK_HIST = { (byte)0x68, (byte)0x49, (byte)0x53, (byte)0x54 };
static final byte[] CHUNK_OFFS = { (byte)0x6F, (byte)0x46, (byte)0x46, (byte)0x73 };
static final byte[] CHUNK_PCAL = { (byte)0x70, (byte)0x43, (byte)0x41, (byte)0x4C };
static final byte[] CHUNK_PHYS = { (byte)0x70, (byte)0x48, (byte)0x59, (byte)0x73 };
static final byte[] CHUNK_SBIT = { (byte)0x73, (byte)0x42, (byte)0x49, (byte)0x54 };
static final byte[] CHUNK_TEXT = { (byte)0x74, (byte)0x45, (byte)0x58, (byte)0x74 };
static final byte[] CHUNK_TIME = { (byte)0x74, (byte)0x49, (byte)0x4D, (byte)0x45 };
/**
 * PngTransparencyWriter writes this chunk only for indexed images that have a non-opaque entry,
 * with one alpha byte per entry up to and including the last such entry.
 */
static final byte[] CHUNK_TRNS = { (byte)0x74, (byte)0x52, (byte)0x4E, (byte)0x53 };
static final byte[] CHUNK_ZTXT = { (byte)0x7A, (byte)0x54, (byte)0x58, (byte)0x74 };

static final int BUFFER_SIZE = 8192;

/**
 * 256 is 1 << 8, the number of distinct indices an 8-bit palette index can take.
 */
static final int MAX_PALETTE_ENTRIES = 256;

}
