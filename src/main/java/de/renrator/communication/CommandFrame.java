package de.renrator.communication;

import de.renrator.protocols.ProtocolFunctions;

/**
 * Immutable description of one command: the bytes to send, how long to wait, and how to treat the
 * input buffer and the answer.
 */
final class CommandFrame
    {
        private final byte[] commandBytes;
        private final boolean btDevice;
        private final int waitTimeMs;
        private final boolean legicProtocol;
        private final boolean clearInBuffer;
        private final boolean checkProtocol;

        /**
         * Creates a Command Frame. The sequence number of the command is updated
         * and the wait time is reduced by 50 ms.
         */
        private CommandFrame(byte[] _commandBytes,boolean _seqNumFlag,boolean _isBtDevice,
                     int _maxWaitTimeMs,boolean _isLegicCmd,boolean _clearInBuffer,boolean _checkProtocol)
            {
                // Null command bytes skip the sequence number update. The stored wait is 50 ms
                // shorter: 1000 becomes 950, and 0 becomes -50.
                this(_commandBytes != null ? ProtocolFunctions.getSeqNumUpdatedCmd(_commandBytes, _seqNumFlag) : null,
                     _isBtDevice, _maxWaitTimeMs - 50, _isLegicCmd, _clearInBuffer, _checkProtocol);
            }

        private CommandFrame(byte[] _commandBytes,boolean _isBtDevice,int _waitTimeMs,
                     boolean _isLegicCmd,boolean _clearInBuffer,boolean _checkProtocol)
            {
                this.commandBytes   = _commandBytes;
                this.btDevice       = _isBtDevice;
                this.waitTimeMs     = _waitTimeMs;
                this.legicProtocol  = _isLegicCmd;
                this.clearInBuffer  = _clearInBuffer;
                this.checkProtocol  = _checkProtocol;
            }

        /**
         * Send-and-receive frame: always marks LEGIC and protocol checking on, and keeps the input
         * buffer.
         */
        public static CommandFrame create(byte[] _commandBytes,boolean _seqNumFlag,boolean _isBtDevice,int _maxWaitTimeMs)
            {
                return new CommandFrame(_commandBytes, _seqNumFlag, _isBtDevice, _maxWaitTimeMs, true, false, true);
            }

        /**
         * Send-only frame: the wait passed is 0, so it is stored as -50. Clears the input buffer
         * and skips the protocol check.
         */
        public static CommandFrame create(byte[] _commandBytes,boolean _seqNumFlag)
            {
                return new CommandFrame(_commandBytes, _seqNumFlag, false, 0, false, true, false);
            }

        /**
         * Receive-only frame: no command bytes, so there is no sequence update. Clears the input
         * buffer and checks the protocol.
         */
        public static CommandFrame create(int _maxWaitTimeMs, boolean _isLegicCmd)
            {
            return new CommandFrame(null, false, false, _maxWaitTimeMs, _isLegicCmd, true, true);
            }

        /**
         * Returns how long to wait for answer
         *
         * @return how long to wait for answer
         */
        public final int getWaitTimeMs() { return waitTimeMs; }

        /**
         * Returns command to send
         *
         * @return command to send
         */
        public final byte[] getCommandBytes()
            {
                return commandBytes;
            }

        /**
         * Returns if command uses LEGIC protocol
         *
         * @return command uses LEGIC protocol
         */
        public final boolean isLegicProtocol()
            {
                return legicProtocol;
            }

        /**
         * Returns if this is a bluetooth device
         *
         * @return bluetooth device
         */
        public final boolean isBtDevice()
            {
                return btDevice;
            }

        /**
         * Returns if the protocol should be checked
         *
         * @return check protocol
         */
        public final boolean isCheckProtocol()
            {
                return checkProtocol;
            }

        /**
         * Returns if the input buffer should be cleared
         *
         * @return clear input buffer
         */
        public final boolean isClearInBuffer()
            {
                return clearInBuffer;
            }

        /**
         * Returns a copy of Command Frame
         *
         * @param _other Command Frame to copy
         * @return copy of command frame
         */
        public static CommandFrame copy(CommandFrame _other)
            {
                // Uses the raw constructor, so the wait time and sequence number are not adjusted
                // again. The byte array is shared, not cloned.
                return new CommandFrame(_other.commandBytes, _other.btDevice, _other.waitTimeMs,
                                        _other.legicProtocol, _other.clearInBuffer, _other.checkProtocol);
            }
    }
