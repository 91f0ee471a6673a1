/*
 * Immutable progress report passed to FwUpdateCallback, holding a state, a whole-number percentage
 * and an optional extra object and description. The constructors are package-private, so only this
 * package creates reports. The protected constants give the percentage reached at each milestone
 * of the update.
 */
package de.renrator.service_control;

//##############################################################################
public class FwUpdateProcessInfo 
{ 
	private final FwUpdateProcessState state;
	private final int progressPercentage;
	private final Object extraObject;
	private final String extraDescription;
	// ------------------------------------------------------------------------
	
	// ------------------------------------------------------------------------
	// Percentages for the update process
	// Heaviest parts are reading and writing data
	// ------------------------------------------------------------------------
	protected static final int PercOpened = 1;
	protected static final int PercFound = 2;	
	protected static final int PercPreparationsCheckRff = 3;
	protected static final int PercPreparationsGetDataFromRff = 4;
	protected static final int PercPreparationsOrganizeData = 5;
	protected static final int PercPreparationsStopScript = 6;
	protected static final int PercPreparationsCompleted = 10;

	// ------------------------------------------------------------------------
	protected static final int PercFlashAccessEnable = 15;
	/**
	 * The flash milestones add up stage weights: 15 for enabling, +5 erase gives 20, +30 write
	 * gives 50, +30 verify gives 80, and +20 completion gives 100. These match the literals
	 * FirmwareUpdater passes.
	 */
	protected static final int PercFlashDelete = 15 + 5;	
	protected static final int PercFlashWritten = 15 + 5 + 30;
	protected static final int PercFlashRead = 15 + 5 + 30 + 30;
	
	// ------------------------------------------------------------------------
	protected static final int PercCompleted = 15 + 5 + 30 + 30 + 20;

	// #######################################################################
	/**
	 * FwUpdateProcessInfo constructor
	 */ 
	FwUpdateProcessInfo(FwUpdateProcessState _state, double _percentage) 
	{
		this.state = _state;
		// Truncates toward zero, so 16.67 becomes 16. This integer is what FirmwareUpdater.report
		// compares to drop repeated percentages.
		this.progressPercentage = (int)_percentage; 
		this.extraObject = null; 
		// Empty rather than null for two-argument reports. The four-argument form stores whatever
		// description it is given.
		this.extraDescription = ""; 
	}
	
	// #######################################################################
	/**
	 * FwUpdateProcessInfo constructor
	 */ 
	FwUpdateProcessInfo(FwUpdateProcessState _state, double _percentage,Object _extraObject, String _extraDescription) 
	{
		this.state = _state;
		this.progressPercentage = (int)_percentage; 
		this.extraObject = _extraObject; 
		this.extraDescription = _extraDescription; 
	}

	// #######################################################################
	/**
	 * @category GetMethods
	 */ 
	public FwUpdateProcessState getState() { return this.state; }
	/**
	 * @category GetMethods
	 */ 
	public int getProgressPercentage() { return this.progressPercentage; }	
	/**
	 * In the reports built in this package, this is a ReaderIDInfo for ReaderFound and for
	 * COMPLETED after re-identification, and null otherwise.
	 */
	public Object getExtraObject() { return this.extraObject; }
	/**
	 * @category GetMethods
	 */
	public String getExtraDescription() { return this.extraDescription; }
}
