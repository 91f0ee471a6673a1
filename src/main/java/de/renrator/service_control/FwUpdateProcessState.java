/*
 * Stages and outcomes of a firmware update; ERROR, ERROR_ReaderNotCompatible, CANCELLED and
 * COMPLETED end a run, and the rest mark progress.
 */
package de.renrator.service_control;

//##############################################################################

public enum FwUpdateProcessState
{
	ERROR,
	ERROR_ReaderNotCompatible,
	CANCELLED,
	PortOpened,
	CheckingReader,
	ReaderFound,
    Preparations,
	PreparingMemory,
	WritingData,
	CheckingWrittenData,
	TriggeringInternalReaderProcess,
	CheckingCompletion,
	COMPLETED;
}
