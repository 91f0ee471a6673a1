/*
 * Parses an ISO 15693 inventory anticollision reply into the UIDs found and the collision masks.
 * The first byte gives the number of slot entries. Each entry starts with a marker: 0x08 means
 * eight UID bytes follow, and any other value means one byte with the collided slot number
 * follows. Each collision becomes an ISO15693_InvAnticoll_Collision, whose mask extends the
 * request mask by four slot bits.
 */
package de.renrator.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ISO15693_InvAnticollResult
{
	private final List<byte[]> uidList = new ArrayList<byte[]>();
	private final List<ISO15693_InvAnticoll_Collision> collidedMaskList = new ArrayList<>();
	
	public ISO15693_InvAnticollResult(final byte _requestMaskBitLength, final byte[] _requestMaskBytes, final byte[] _anticollisionResultBytes)
	{
		// E.g. 02, 08, eight UID bytes, 00, 05 gives one UID and one collision for slot 5, while
		// slot moves 1, 2, 10, 11, 12.
		final byte detectedSlotAmount = _anticollisionResultBytes[0];
		int slot = 1;
		for (int nthDetectedSlot = 0; nthDetectedSlot < detectedSlotAmount; nthDetectedSlot++)
		{
			boolean isUid = (_anticollisionResultBytes[slot] == 0x08);
			slot++;
			if (isUid)
			{
				final byte[] uid = Arrays.copyOfRange(_anticollisionResultBytes, slot, slot+8);
				slot += 8;
				this.uidList.add(uid);
			}
			else
			{
				this.collidedMaskList.add(new ISO15693_InvAnticoll_Collision(_requestMaskBitLength, _requestMaskBytes, _anticollisionResultBytes[slot]));
				slot++;
			}
		}
	}
	
	public List<byte[]> getUidList()
	{
		return uidList;
	}

	public List<ISO15693_InvAnticoll_Collision> getCollidedMaskList()
	{
		return collidedMaskList;
	}

	public static class ISO15693_InvAnticoll_Collision
	{
		private final byte collisionMaskBitLength;
		private final byte[] collisionMaskBytes;
		
		public ISO15693_InvAnticoll_Collision(final byte _requestMaskBitLength, final byte[] _requestMaskBytes, final byte _collidedSlotNum)
		{
			this.collisionMaskBitLength = (byte) (_requestMaskBitLength + 4); // 4 is from Slot Bits in original request
			// With no request mask, the new mask is just the slot number in one byte, 4 bits long.
			if (_requestMaskBitLength == 0)
			{
				// Keep it simple...
				this.collisionMaskBytes = new byte[1];
				this.collisionMaskBytes[0] = _collidedSlotNum;
				return;
			}
			
			if (_requestMaskBytes == null)
				throw new IllegalArgumentException("_requestMaskBytes is null");
			// When the new length fills whole bytes, as 4 bits plus 4 do, the slot number takes
			// the upper nibble of the first byte on top of the old bits: mask {0x03} and slot 5
			// give {0x53}.
			final boolean firstByteCompletelyFlled = ((this.collisionMaskBitLength % 8) == 0);
			if (firstByteCompletelyFlled)
			{
				/*
				 * Just keep the bytes but modify first byte
				 */
				this.collisionMaskBytes = new byte[_requestMaskBytes.length];
				this.collisionMaskBytes[0] = (byte) (_collidedSlotNum << 4); // move 4 left b/c of slot bits...
				this.collisionMaskBytes[0] += _requestMaskBytes[0]; // place previous MSB bits
				System.arraycopy(_requestMaskBytes, 1, this.collisionMaskBytes , 1, (this.collisionMaskBytes.length -1)); // append previous mask
			}
			else
			{
				// Otherwise the slot number becomes a new first byte in front of the old mask,
				// e.g. 8 bits {0xA1} and slot 5 give {0x05, 0xA1} with 12 bits.
				if (_requestMaskBytes.length < (_requestMaskBitLength + 7) / 8)
					throw new IllegalArgumentException("_requestMaskBytes doesn't have the expected length");
				this.collisionMaskBytes = new byte[_requestMaskBytes.length + 1];
				this.collisionMaskBytes[0] = _collidedSlotNum;
				System.arraycopy(_requestMaskBytes, 0, collisionMaskBytes , 1, _requestMaskBytes.length); // append previous mask
			}
		}
		
		public byte getCollisionMaskBitLength()
		{
			return collisionMaskBitLength;
		}
		
		public byte[] getCollisionMaskBytes()
		{
			return collisionMaskBytes;
		}
	}
}
