package de.renrator.utils;

public class EpcMaskHelper {

    /**
     *
     * @param _memBank memory bank
     * @param _pointerInBits memory pointer in bits
     * @param _maskLengthInBits length of mask in bits
     * @param _selectMaskLeftAdjusted mask bytes with bits adjusted to the left side
     *                         example: mask length is 34bit
     *                         bytes to be set will be 0b11111111 0b11111111 0b11111111 0b11111111 0b11XXXXXX
     * @return filter bytes: bank, memory pointer, mask length and mask
     */
    public static byte[] getEpcFilterBytes(byte _memBank, int _pointerInBits, byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) {
        // Bits are rounded up to whole bytes: 34 bits need 5 mask bytes. Extra mask bytes are
        // ignored.
        int maskLengthByte = (_maskLengthInBits & 0xFF)/8;
        if((_maskLengthInBits & 0xFF)%8 != 0)
            maskLengthByte++;

        if(_selectMaskLeftAdjusted.length < maskLengthByte)
            throw new IllegalArgumentException("Not enough Mask Bytes");

        // Layout: bank, 3 pointer bytes, mask length in bits, then the mask bytes.
        byte[] out = new byte[maskLengthByte + 5];

        //bank
        out[0] = _memBank;
        //memory pointer
        int ext = 0;
        // The pointer is written 7 bits per byte, with bit 7 set on every byte but the last,
        // left-aligned in the 3 bytes. Example: 200 becomes 81 48 00. Pointers above 2097151 match
        // no branch and are written as 00 00 00.
        if(_pointerInBits <= 127)
            ext = _pointerInBits << 16;
        else if(_pointerInBits <= 16383)
            ext = (((_pointerInBits & 0x3F80) << 1) + 0x8000 << 8) + ((_pointerInBits & 0x007F) << 8);
        else if(_pointerInBits <= 2097151)
            ext = (((_pointerInBits & 0x3F80) << 1) + 0x8000) + (((_pointerInBits & 0x1FC000) << 2) + 0x800000) + (_pointerInBits & 0x007F);

        out[1] = (byte) (ext >> 16);
        out[2] = (byte) (ext >> 8);
        out[3] = (byte) ext;

        //mask length
        out[4] = _maskLengthInBits;

        //mask
        System.arraycopy(_selectMaskLeftAdjusted, 0, out, 5, maskLengthByte);

        return out;
    }
}
