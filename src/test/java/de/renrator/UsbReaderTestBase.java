package de.renrator;

import de.renrator.functions.RFIDFunctions;

import org.junit.After;
import org.junit.Before;

/** Each test gets a USB reader played by ReaderStandIn and the library's settings as they start. */
public abstract class UsbReaderTestBase
{
    protected ReaderStandIn reader;
    protected RFIDFunctions rfid;

    @Before
    public void setUp()
    {
        ReaderStandIn.resetSettings();
        this.reader = ReaderStandIn.usb();
    }

    @After
    public void tearDown()
    {
        if (this.rfid != null)
        {
            this.rfid.terminate();
        }
        this.reader.close();
    }
}
