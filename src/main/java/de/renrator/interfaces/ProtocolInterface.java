package de.renrator.interfaces;

/**
 * Contains basic Protocol functionality.
 */
public interface ProtocolInterface
{
	/**
	 * Returns a byte array containing the complete frame to send.
	 * 
	 * @param _cmd
	 *            Command to be send.
	 * @param _opt
	 *            Options to be send.
	 * @param _addr
	 *            Address bytes to be send.
	 * @param _data
	 *            Additional data to be send.
	 * 
	 * @return Byte field that contains the complete frame.
	 */
	public byte[] getCommandToSend(byte _cmd, byte[] _opt, byte[] _addr, byte[] _data);

	/**
	 * Returns the result byte of the response.
	 * 
	 * @param _response
	 *            Received bytes.
	 * 
	 * @return Result byte.
	 */
	public int getResultByte(byte[] _response);

	/**
	 * Returns the data bytes of the response.
	 * 
	 * @param _response
	 *            Response frame to parse.
	 * 
	 * @return Data bytes of the response.
	 */
	public byte[] getDataBytes(byte[] _response);
};
