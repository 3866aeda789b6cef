package com.telbevex.as70xx;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifyRegistersActivity extends Activity {

    // Extra for the Device
	public static String EXTRA_DEVICE_ADDRESS = "device_address";


    private ArrayAdapter<String> mRegisterArrayAdapter;
    private TextView regValueTextView;
    
	
    
    /**
     * Local copy of one register: a fixed name, address and config flag, plus a value that only
     * this activity changes.
     */
    private class as7020RegisterEntry {
    	private String name = "";
    	private int address = -1;
    	/**
    	 * -1 marks a value that has never been set. getValueString shows it as "ffffffff", because
    	 * Integer.toHexString prints the two's-complement bits.
    	 */
    	private int value   = -1;
        private int isConfig = 0;
    	
    	// Constructor
    	as7020RegisterEntry(String inName, int inAddress, int inConfig) {
    		name = inName;
    		address = inAddress;
    		isConfig = inConfig;
    	}
    	
    	String getName() {
    		return name;
    	}
    	
    	String getAddressString() {
    		StringBuilder sb = new StringBuilder();
    		
    		sb.append(Integer.toHexString(address));
    		
            // Same padding as the value, so 0x08 gives "08" and 0xA9 gives "a9".
            if (sb.length() < 2) sb.insert(0, '0'); 
    		
    		return sb.toString();
    	}
    	
    	Integer getAddress() {
    		return address;
    	}
    	
    	void setValue(int inValue) {
    		value = inValue;
    	}
    	
    	Integer getValue() {
    		return value;
    	}
   	
    	/**
    	 * Generate a String containing the value in hex format. If the value is 0 - 15 then 
    	 * a leading zero is prepended if the length of the resultant string is less than 2. 
    	 * 
    	 *  @return a String containing value in hex format.
    	 */
    	String getValueString() {
    		StringBuilder sb = new StringBuilder();
    		
    		sb.append(Integer.toHexString(value));
    		
            // Pads to two hex digits, so 0x7 gives "07" and 0x3C gives "3c". The digits are
            // lowercase; display code upper-cases them where needed.
            if (sb.length() < 2) sb.insert(0, '0'); 
    		
    		return sb.toString();
    	}
    	
    	/**
    	 * 1 means a writable config register and 0 means read only. Callers compare against
    	 * exactly these two values.
    	 */
    	int getIsConfig() {
    		return isConfig;
    	}
    	
    }

    /**
     * Null until the first row click.
     */
    as7020RegisterEntry currentAS7020RegisterEntry;
    
    // The as7020RegisterEntries array holds each register's name, its address and whether it
    // is a writable configuration register (1) or a read only register (0).
    private as7020RegisterEntry[] as7020RegisterEntries = 
    		{new as7020RegisterEntry("CONTROL",         0x00, 1),	
    		 new as7020RegisterEntry("GPIO_A",         	0x08, 1),
             new as7020RegisterEntry("GPIO_E",       	0x09, 1),
             new as7020RegisterEntry("GPIO_O",       	0x0A, 1),
             new as7020RegisterEntry("GPIO_I",		   	0x0B, 1),
             new as7020RegisterEntry("GPIO_P",      	0x0C, 1),
             new as7020RegisterEntry("GPIO_SR",    		0x0D, 1),
             new as7020RegisterEntry("GPIO_T",     		0x0E, 1),
             new as7020RegisterEntry("LED_CFG",     	0x10, 1),
             new as7020RegisterEntry("LED1_CURRL",      0x12, 1),
             new as7020RegisterEntry("LED1_CURRH",      0x13, 1),
             new as7020RegisterEntry("LED2_CURRL",      0x14, 1),
             new as7020RegisterEntry("LED2_CURRH",      0x15, 1),
             new as7020RegisterEntry("LED3_CURRL",      0x16, 1),
             new as7020RegisterEntry("LED3_CURRH",      0x17, 1),
             new as7020RegisterEntry("LED4_CURRL",      0x18, 1),
             new as7020RegisterEntry("LED4_CURRH",      0x19, 1),
             new as7020RegisterEntry("PD_CFG",    		0x1A, 1),
             new as7020RegisterEntry("PDOFFX_LEDOFF",	0x1B, 1),
             new as7020RegisterEntry("PDOFFX_LEDON",    0x1C, 1),
             new as7020RegisterEntry("PD_AMPRCCFG",    	0x1D, 1),
             new as7020RegisterEntry("PD_AMPCFG",    	0x1E, 1),
             new as7020RegisterEntry("PD_THRESHCFG", 	0x1F, 1),
             new as7020RegisterEntry("LTFDATA0_L", 		0x20, 0),
             new as7020RegisterEntry("LTFDATA0_H", 		0x21, 0),
             new as7020RegisterEntry("LTFDATA1_L", 		0x22, 0),
             new as7020RegisterEntry("LTFDATA1_H", 		0x23, 0),
             new as7020RegisterEntry("ITIME", 			0x24, 1),
             new as7020RegisterEntry("LTF_CONFIG", 		0x25, 1),
             new as7020RegisterEntry("LTF_SEL",  		0x26, 1),
             new as7020RegisterEntry("LTF_GAIN",  		0x27, 1),
             new as7020RegisterEntry("LTF_CONTROL", 	0x28, 1),
             new as7020RegisterEntry("AZ_CONTROL", 		0x29, 1),
             new as7020RegisterEntry("OFFSET0", 		0x2A, 1),
             new as7020RegisterEntry("OFFSET1", 		0x2B, 1),
             new as7020RegisterEntry("LED12_MODE",  	0x2C, 1),
             new as7020RegisterEntry("LED34_MODE",  	0x2D, 1),
             new as7020RegisterEntry("MAN_SEQ_CFG",  	0x2E, 1),
             new as7020RegisterEntry("SEQ_CNT",   		0x30, 1),
             new as7020RegisterEntry("SEQ_DIV",     	0x31, 1),
             new as7020RegisterEntry("SEQ_START",     	0x32, 1),
             new as7020RegisterEntry("SEQ_PER",   		0x33, 1),
             new as7020RegisterEntry("SEQ_LED_STA",     0x34, 1),
             new as7020RegisterEntry("SEQ_LED_STO",     0x35, 1),
             new as7020RegisterEntry("SEQ_SECLED_STA",  0x36, 1),
             new as7020RegisterEntry("SEQ_SECLED_STO",  0x37, 1),
             new as7020RegisterEntry("SEQ_ITG_STA",     0x38, 1),
             new as7020RegisterEntry("SEQ_ITG_STO",     0x39, 1),
             new as7020RegisterEntry("SEQ_SDP1_STA",    0x3A, 1),
             new as7020RegisterEntry("SEQ_SDP1_STO",    0x3B, 1),
             new as7020RegisterEntry("SEQ_SDP2_STA",    0x3C, 1),
             new as7020RegisterEntry("SEQ_SDP2_STO",    0x3D, 1),
             new as7020RegisterEntry("SEQ_SDM1_STA",    0x3E, 1),
             new as7020RegisterEntry("SEQ_SDM1_STO",    0x3F, 1),
             new as7020RegisterEntry("SEQ_SDM2_STA",    0x40, 1),
             new as7020RegisterEntry("SEQ_SDM2_STO",    0x41, 1),
             new as7020RegisterEntry("SEQ_ADC",         0x42, 1),
             new as7020RegisterEntry("SEQ_ADC2TIA",     0x43, 1),
             new as7020RegisterEntry("SEQ_ADC3TIA",     0x44, 1),
             new as7020RegisterEntry("SD_SUBS",         0x45, 1),
             new as7020RegisterEntry("SEQ_CFG",  	    0x46, 1),
             new as7020RegisterEntry("SEQ_ERR",   	    0x47, 1),
             new as7020RegisterEntry("OFE_CFGA",     	0x50, 1),
             new as7020RegisterEntry("OFE_CFGB",       	0x51, 1),
             new as7020RegisterEntry("OFE_CFGC",       	0x52, 1),
             new as7020RegisterEntry("OFE_CFGD",     	0x53, 1),
             new as7020RegisterEntry("OFE1_CFGA",      	0x54, 1),
             new as7020RegisterEntry("OFE1_CFGB",     	0x55, 1),
             new as7020RegisterEntry("OFE2_CFGA",     	0x58, 1),
             new as7020RegisterEntry("OFE2_CFGB",    	0x59, 1),
             new as7020RegisterEntry("ECG_CFGA",	   	0x5C, 1),
             new as7020RegisterEntry("ECG_CFGB",  	 	0x5D, 1),
             new as7020RegisterEntry("ECG_CFGC",   		0x5E, 1),
             new as7020RegisterEntry("ECG_CFGD",   		0x5F, 1),
             new as7020RegisterEntry("CYC_COUNTER",     0x60, 0),
             new as7020RegisterEntry("SEQ_COUNTER",     0x61, 0),
             new as7020RegisterEntry("SUBS_COUNTER",    0x62, 0),
             new as7020RegisterEntry("ADC_THRESHOLD",   0x68, 1),
             new as7020RegisterEntry("ADC_THRESHOLD_CFG", 0x69, 1),	 
             new as7020RegisterEntry("AFE_CFG",         0x70, 1),
             new as7020RegisterEntry("FIFO_CFG",        0x78, 1),
             new as7020RegisterEntry("FIFO_CNTRL",      0x79, 1),	
             new as7020RegisterEntry("EAF_GST",         0x80, 1),
             new as7020RegisterEntry("EAF_BIAS",        0x81, 1),
             new as7020RegisterEntry("EAF_DAC",         0x82, 1),
             new as7020RegisterEntry("EAF_DAC1_L",      0x83, 1),
             new as7020RegisterEntry("EAF_DAC1_H",      0x84, 1),
             new as7020RegisterEntry("EAF_DAC2_L",      0x85, 1),
             new as7020RegisterEntry("EAF_DAC2_H",      0x86, 1),
             new as7020RegisterEntry("EAF_DAC_CFG",     0x87, 1),
             new as7020RegisterEntry("ADC_CFGA",        0x88, 1),
             new as7020RegisterEntry("ADC_CFGB",        0x89, 1),
             new as7020RegisterEntry("ADC_CFGC",        0x8A, 1),
             new as7020RegisterEntry("ADC_CHANNEL_MASK_L",   0x8B, 1),
             new as7020RegisterEntry("ADC_CHANNEL_MASK_H",   0x8C, 1),
             new as7020RegisterEntry("ADC_READCALIBCLOCK", 0x8D, 1),
             new as7020RegisterEntry("ADC_DATA_L",      0x8E, 0),
             new as7020RegisterEntry("ADC_DATA_H",      0x8F, 0),
             new as7020RegisterEntry("SUBID",      		0x91, 0),
             new as7020RegisterEntry("ID",        		0x92, 0),
             new as7020RegisterEntry("STATUS",  		0xA0, 0),
             new as7020RegisterEntry("CLIPSTATUS",      0xA1, 0),
             new as7020RegisterEntry("LEDSTATUS",       0xA2, 0),
             new as7020RegisterEntry("FIFOSTATUS",      0xA3, 0),
             new as7020RegisterEntry("LTFSTATUS",       0xA4, 0),
             new as7020RegisterEntry("INTENAB",   		0xA8, 1),
             new as7020RegisterEntry("INTR",   			0xA9, 1),

    };
    
    // This is a map - or dictionary - that enables the register entry to be retrieved
    // using the register name.
    Map<String, as7020RegisterEntry> nameToRegisterEntry = new HashMap<String, as7020RegisterEntry>();
    
    /**
     * Shared row-text buffer used by readRegister, the list fill in onCreate and
     * refreshAllRegisters. Each use clears it first. All of these run on the UI thread, so the
     * uses never interleave.
     */
    StringBuilder sb = new StringBuilder(100);
    /**
     * The last field is the format tag that loadConfigSettings checks. Changing it stops
     * previously saved files from loading.
     */
    String header = new String("Name,Address,Value,android-regconfig-1");
	/**
	 * Reused for every save and cleared at the start of each one.
	 */
	StringBuilder sbOsw = new StringBuilder(10000);
    
    
    /**
     * Displays the locally held value of the selected register. The value
     * is shown in the register value text view and the selected row is updated with the
     * name, address and value in hex.
     */
    void readRegister() {
    	
    	// Does nothing until a row has been clicked, since the entry is set only then.
    	if (currentAS7020RegisterEntry != null) {
    		
    	    // Clear the row text builder
    		sb.delete(0, sb.length());

    		// Display the value in text view box for the register value
            regValueTextView.setText(currentAS7020RegisterEntry.getValueString().toUpperCase());
            
    		// Display the updated value in the selected row
    		sb.append(currentAS7020RegisterEntry.getName()).append("\nAddr: 0x")
    		                                               .append(currentAS7020RegisterEntry.getAddressString())
    		                                               .append("  Value: 0x")
    		                                               .append(currentAS7020RegisterEntry.getValueString());
    		// The list draws its rows from the adapter's strings, and a row's view may since show
    		// another register, so the selected register's string is replaced in the adapter.
    		int position = Arrays.asList(as7020RegisterEntries).indexOf(currentAS7020RegisterEntry);
    		mRegisterArrayAdapter.remove(mRegisterArrayAdapter.getItem(position));
    		mRegisterArrayAdapter.insert(sb.toString(), position);
        	
        }
    	

    }
    
    
	/**
     * The register selected in the ListView.
     */
    private AdapterView.OnItemClickListener mRegisterClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {

            TextView tv = (TextView) findViewById(R.id.regInFocus);
            // The row position indexes as7020RegisterEntries directly. This works
            // because onCreate and refreshAllRegisters add exactly one row per entry, in array
            // order.
            tv.setText(as7020RegisterEntries[position].getName());
            regValueTextView.setText(as7020RegisterEntries[position].getValueString().toUpperCase());
            
            // get the register from the as7020RegisterEntries array based on the position of this click
            currentAS7020RegisterEntry = as7020RegisterEntries[position];
            
            // Only allow this register to be written if it is a "config" register
            Button writeRegisterButton = (Button) findViewById(R.id.writeRegButton);
            // Read-only (0) entries disable the write button. The flag is fixed per entry in the
            // table.
            if (currentAS7020RegisterEntry.getIsConfig() == 0)
            	writeRegisterButton.setEnabled(false); 
            else
            	writeRegisterButton.setEnabled(true); 
            
        }
    };	
	
    
    /**
     * The BroadcastReceiver that listens for "spaceHolder" broadcasts and then hides the
     * progress indicator and resets the title.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Hides the title-bar spinner made available by FEATURE_INDETERMINATE_PROGRESS and
            // restores the title. Nothing in the broadcast intent is used.
            setProgressBarIndeterminateVisibility(false);
            setTitle(getResources().getText(R.string.selectregister));
        }
    };
    	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	// Add all the registers to the name to register Entry map.
    	 nameToRegisterEntry.put("CONTROL", as7020RegisterEntries[0]);        
    	 // Each put ties a name to an array index by hand. Inserting, removing or reordering an
    	 // entry in as7020RegisterEntries means shifting every index here. If they fall out of
    	 // step, loadConfigSettings sets a different register from the one named in the file.
    	 nameToRegisterEntry.put("GPIO_A", as7020RegisterEntries[1]);	 	       
    	 nameToRegisterEntry.put("GPIO_E", as7020RegisterEntries[2]);	 	       
    	 nameToRegisterEntry.put("GPIO_O", as7020RegisterEntries[3]);	 	       
    	 nameToRegisterEntry.put("GPIO_I", as7020RegisterEntries[4]);	 	       
    	 nameToRegisterEntry.put("GPIO_P", as7020RegisterEntries[5]);	 	       
    	 nameToRegisterEntry.put("GPIO_SR", as7020RegisterEntries[6]);	 	       
    	 nameToRegisterEntry.put("GPIO_T", as7020RegisterEntries[7]);	 	       
    	 nameToRegisterEntry.put("LED_CFG", as7020RegisterEntries[8]);	 	       
    	 nameToRegisterEntry.put("LED1_CURRL", as7020RegisterEntries[9]);	 	       
    	 nameToRegisterEntry.put("LED1_CURRH", as7020RegisterEntries[10]);	 	       
    	 nameToRegisterEntry.put("LED2_CURRL", as7020RegisterEntries[11]);	 	       
    	 nameToRegisterEntry.put("LED2_CURRH", as7020RegisterEntries[12]);	 	       
    	 nameToRegisterEntry.put("LED3_CURRL", as7020RegisterEntries[13]);	 	       
    	 nameToRegisterEntry.put("LED3_CURRH", as7020RegisterEntries[14]);	 	       
    	 nameToRegisterEntry.put("LED4_CURRL", as7020RegisterEntries[15]);	 	       
    	 nameToRegisterEntry.put("LED4_CURRH", as7020RegisterEntries[16]);	 	       
    	 nameToRegisterEntry.put("PD_CFG", as7020RegisterEntries[17]);	 	       
    	 nameToRegisterEntry.put("PDOFFX_LEDOFF", as7020RegisterEntries[18]);	 	       
    	 nameToRegisterEntry.put("PDOFFX_LEDON", as7020RegisterEntries[19]);	 	       
    	 nameToRegisterEntry.put("PD_AMPRCCFG", as7020RegisterEntries[20]);	 	       
    	 nameToRegisterEntry.put("PD_AMPCFG", as7020RegisterEntries[21]);	 	       
    	 nameToRegisterEntry.put("PD_THRESHCFG", as7020RegisterEntries[22]);	 	       
    	 nameToRegisterEntry.put("LTFDATA0_L", as7020RegisterEntries[23]);	 	       
    	 nameToRegisterEntry.put("LTFDATA0_H", as7020RegisterEntries[24]);	 	       
    	 nameToRegisterEntry.put("LTFDATA1_L", as7020RegisterEntries[25]);	 	       
    	 nameToRegisterEntry.put("LTFDATA1_H", as7020RegisterEntries[26]);	 	       
    	 nameToRegisterEntry.put("ITIME", as7020RegisterEntries[27]);	 	       
    	 nameToRegisterEntry.put("LTF_CONFIG", as7020RegisterEntries[28]);	 	           
    	 nameToRegisterEntry.put("LTF_SEL", as7020RegisterEntries[29]);	 	          
    	 nameToRegisterEntry.put("LTF_GAIN", as7020RegisterEntries[30]);	 	          
    	 nameToRegisterEntry.put("LTF_CONTROL", as7020RegisterEntries[31]);	 	       
    	 nameToRegisterEntry.put("AZ_CONTROL", as7020RegisterEntries[32]);	 	       
    	 nameToRegisterEntry.put("OFFSET0", as7020RegisterEntries[33]);	 	       
    	 nameToRegisterEntry.put("OFFSET1", as7020RegisterEntries[34]);	 	       
    	 nameToRegisterEntry.put("LED12_MODE", as7020RegisterEntries[35]);	 	       
    	 nameToRegisterEntry.put("LED34_MODE", as7020RegisterEntries[36]);	 	           
    	 nameToRegisterEntry.put("MAN_SEQ_CFG", as7020RegisterEntries[37]);	 	          
    	 nameToRegisterEntry.put("SEQ_CNT", as7020RegisterEntries[38]);	 	          
    	 nameToRegisterEntry.put("SEQ_DIV", as7020RegisterEntries[39]);	 	       
    	 nameToRegisterEntry.put("SEQ_START", as7020RegisterEntries[40]);	 	           
    	 nameToRegisterEntry.put("SEQ_PER", as7020RegisterEntries[41]);	 	          
    	 nameToRegisterEntry.put("SEQ_LED_STA", as7020RegisterEntries[42]);	 	       
    	 nameToRegisterEntry.put("SEQ_LED_STO", as7020RegisterEntries[43]);	 	       
    	 nameToRegisterEntry.put("SEQ_SECLED_STA", as7020RegisterEntries[44]);	 	       
    	 nameToRegisterEntry.put("SEQ_SECLED_STO", as7020RegisterEntries[45]);	 	       
    	 nameToRegisterEntry.put("SEQ_ITG_STA", as7020RegisterEntries[46]);	 	       
    	 nameToRegisterEntry.put("SEQ_ITG_STO", as7020RegisterEntries[47]);	 	       
    	 nameToRegisterEntry.put("SEQ_SDP1_STA", as7020RegisterEntries[48]);	 	       
    	 nameToRegisterEntry.put("SEQ_SDP1_STO", as7020RegisterEntries[49]);	 	       
    	 nameToRegisterEntry.put("SEQ_SDP2_STA", as7020RegisterEntries[50]);	 	       
    	 nameToRegisterEntry.put("SEQ_SDP2_STO", as7020RegisterEntries[51]);	 	       
    	 nameToRegisterEntry.put("SEQ_SDM1_STA", as7020RegisterEntries[52]);	 	       
    	 nameToRegisterEntry.put("SEQ_SDM1_STO", as7020RegisterEntries[53]);	 	       
    	 nameToRegisterEntry.put("SEQ_SDM2_STA", as7020RegisterEntries[54]);	 	       
    	 nameToRegisterEntry.put("SEQ_SDM2_STO", as7020RegisterEntries[55]);	 	           
    	 nameToRegisterEntry.put("SEQ_ADC", as7020RegisterEntries[56]);	 	          
    	 nameToRegisterEntry.put("SEQ_ADC2TIA", as7020RegisterEntries[57]);	 	          
    	 nameToRegisterEntry.put("SEQ_ADC3TIA", as7020RegisterEntries[58]);	 	          
    	 nameToRegisterEntry.put("SD_SUBS", as7020RegisterEntries[59]);	 	       
    	 nameToRegisterEntry.put("SEQ_CFG", as7020RegisterEntries[60]);	 	           
    	 nameToRegisterEntry.put("SEQ_ERR", as7020RegisterEntries[61]);	 	           
    	 nameToRegisterEntry.put("OFE_CFGA", as7020RegisterEntries[62]);	 	          
    	 nameToRegisterEntry.put("OFE_CFGB", as7020RegisterEntries[63]);	 	          
    	 nameToRegisterEntry.put("OFE_CFGC", as7020RegisterEntries[64]);	 	          
    	 nameToRegisterEntry.put("OFE_CFGD", as7020RegisterEntries[65]);	 	       
    	 nameToRegisterEntry.put("OFE1_CFGA", as7020RegisterEntries[66]);	 	       
    	 nameToRegisterEntry.put("OFE1_CFGB", as7020RegisterEntries[67]);	 	       
    	 nameToRegisterEntry.put("OFE2_CFGA", as7020RegisterEntries[68]);	 	        
    	 nameToRegisterEntry.put("OFE2_CFGB", as7020RegisterEntries[69]);	 	       
    	 nameToRegisterEntry.put("ECG_CFGA", as7020RegisterEntries[70]);	 	       
    	 nameToRegisterEntry.put("ECG_CFGB", as7020RegisterEntries[71]);	 	           
    	 nameToRegisterEntry.put("ECG_CFGC", as7020RegisterEntries[72]);	 	           
    	 nameToRegisterEntry.put("ECG_CFGD", as7020RegisterEntries[73]);	 	        
    	 nameToRegisterEntry.put("CYC_COUNTER", as7020RegisterEntries[74]);	 	         
    	 nameToRegisterEntry.put("SEQ_COUNTER", as7020RegisterEntries[75]);	 	           
    	 nameToRegisterEntry.put("SUBS_COUNTER", as7020RegisterEntries[76]);	 	           
    	 nameToRegisterEntry.put("ADC_THRESHOLD", as7020RegisterEntries[77]);	 	       
    	 nameToRegisterEntry.put("ADC_THRESHOLD_CFG", as7020RegisterEntries[78]);	 	         
    	 nameToRegisterEntry.put("AFE_CFG", as7020RegisterEntries[79]);	 	            
    	 nameToRegisterEntry.put("FIFO_CFG", as7020RegisterEntries[80]);	 	             
    	 nameToRegisterEntry.put("FIFO_CNTRL", as7020RegisterEntries[81]);	 	             
    	 nameToRegisterEntry.put("EAF_GST", as7020RegisterEntries[82]);	 	             
    	 nameToRegisterEntry.put("EAF_BIAS", as7020RegisterEntries[83]);	 	             
    	 nameToRegisterEntry.put("EAF_DAC", as7020RegisterEntries[84]);	 	             
    	 nameToRegisterEntry.put("EAF_DAC1_L", as7020RegisterEntries[85]);	 	           
    	 nameToRegisterEntry.put("EAF_DAC1_H", as7020RegisterEntries[86]);	 	           
    	 nameToRegisterEntry.put("EAF_DAC2_L", as7020RegisterEntries[87]);	 	           
    	 nameToRegisterEntry.put("EAF_DAC2_H", as7020RegisterEntries[88]);	 	          
    	 nameToRegisterEntry.put("EAF_DAC_CFG", as7020RegisterEntries[89]);	 	         
    	 nameToRegisterEntry.put("ADC_CFGA", as7020RegisterEntries[90]);	 	        
    	 nameToRegisterEntry.put("ADC_CFGB", as7020RegisterEntries[91]);	 	        
    	 nameToRegisterEntry.put("ADC_CFGC", as7020RegisterEntries[92]);	 	           
    	 nameToRegisterEntry.put("ADC_CHANNEL_MASK_L", as7020RegisterEntries[93]);	 	         
    	 nameToRegisterEntry.put("ADC_CHANNEL_MASK_H", as7020RegisterEntries[94]);	 	         
    	 nameToRegisterEntry.put("ADC_READCALIBCLOCK", as7020RegisterEntries[95]);	 	         
    	 nameToRegisterEntry.put("ADC_DATA_L", as7020RegisterEntries[96]);	 	             
    	 nameToRegisterEntry.put("ADC_DATA_H", as7020RegisterEntries[97]);	 	             
    	 nameToRegisterEntry.put("SUBID", as7020RegisterEntries[98]);	 	           
    	 nameToRegisterEntry.put("ID", as7020RegisterEntries[99]);	 	                
    	 nameToRegisterEntry.put("STATUS", as7020RegisterEntries[100]);	 	             
    	 nameToRegisterEntry.put("CLIPSTATUS", as7020RegisterEntries[101]);	 	             
    	 nameToRegisterEntry.put("LEDSTATUS", as7020RegisterEntries[102]);	 	                
    	 nameToRegisterEntry.put("FIFOSTATUS", as7020RegisterEntries[103]);	 	              
    	 nameToRegisterEntry.put("LTFSTATUS", as7020RegisterEntries[104]);	 	          	 	       
    	 nameToRegisterEntry.put("INTENAB", as7020RegisterEntries[105]);              
    	 nameToRegisterEntry.put("INTR", as7020RegisterEntries[106]);	 	         	 	       
    	
		
        super.onCreate(savedInstanceState);

        // Setup the window so that the progress spinner can be displayed
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // requestWindowFeature must come before setContentView. Android throws if a window feature
        // is requested after content has been added.
        setContentView(R.layout.as7020reg);
        
        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);
        
        ListView registerListView = (ListView) findViewById(R.id.regList);
        // Holds the selected value as two uppercase hex digits, which the nibble buttons and the
        // write button parse.
        regValueTextView = (TextView) findViewById(R.id.editText);
        
        Button lowNibUpButton = (Button) findViewById(R.id.lowNibUp);
        // Add a listener to the low nibble up button.
        lowNibUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// The text view holds bare hex digits without "0x", parsed as unsigned hex so that
            	// FFFFFFFF, a value never set, reads as -1. Text that is not hex throws
            	// NumberFormatException.
            	Integer value;
            	
            	// This will increment the low nibble by one and display the result
            	value = Integer.parseUnsignedInt(regValueTextView.getText().toString(), 16);
                
               	// Increments the whole byte, so a carry out of the low nibble reaches the high
               	// nibble: 0F becomes 10.
               	value++;
            	
            	// Keeps the value within one byte: FF + 1 = 256 wraps to 0 and shows as "00".
            	if (value > 255) value = value - 256;
            	// Keeps the text at exactly two characters, so 10 shows as "0A".
            	if (value < 16)
            		regValueTextView.setText("0" + Integer.toHexString(value).toUpperCase());
            	else
            		regValueTextView.setText(Integer.toHexString(value).toUpperCase());
            }
        });
        
        Button lowNibDownButton = (Button) findViewById(R.id.lowNibDown);
        // Add a listener to the low nibble down button.
        lowNibDownButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	Integer value;
            	
            	// This will decrement the low nibble by one and display the result
            	value = Integer.parseUnsignedInt(regValueTextView.getText().toString(), 16);
                
               	value--;
            	
            	// 00 - 1 = -1 wraps to 255 and shows as "FF".
            	if (value < 0) value = value + 256;
            	if (value < 16) 
            		regValueTextView.setText("0" + Integer.toHexString(value).toUpperCase());
            	else
            		regValueTextView.setText(Integer.toHexString(value).toUpperCase());
            }
        });
        
        Button highNibUpButton = (Button) findViewById(R.id.highNibUp);
        // Add a listener to the high nibble up button.
        highNibUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	Integer value;
            	
            	// This will increment the high nibble by one and display the result
            	value = Integer.parseUnsignedInt(regValueTextView.getText().toString(), 16);
                
               	value += 16;
            	
            	// F5 + 16 = 0x105 (261) wraps to 5 and shows as "05". The low nibble is unchanged.
            	if (value > 255) value = value - 256;
            	if (value < 16) 
            		regValueTextView.setText("0" + Integer.toHexString(value).toUpperCase());
            	else
            		regValueTextView.setText(Integer.toHexString(value).toUpperCase());
            }
        });
        
        Button highNibDownButton = (Button) findViewById(R.id.highNibDown);
        // Add a listener to the high nibble down button.
        highNibDownButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	Integer value;
            	
            	// This will decrement the high nibble by one and display the result
            	value = Integer.parseUnsignedInt(regValueTextView.getText().toString(), 16);
                
               	value -= 16;
            	
            	// 05 - 16 = -11 wraps to 245 and shows as "F5".
            	if (value < 0) value = value + 256;
            	if (value < 16) 
            		regValueTextView.setText("0" + Integer.toHexString(value).toUpperCase());
            	else
            		regValueTextView.setText(Integer.toHexString(value).toUpperCase());
            }
        });
        
   
        Button readRegisterButton = (Button) findViewById(R.id.readRegButton);
        // Add a listener to the read register button.
        readRegisterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Sets the locally held value of the selected entry to 0 before it is shown.
            	if (currentAS7020RegisterEntry != null) currentAS7020RegisterEntry.setValue(0);
            	readRegister();
            }
        });
        
        Button writeRegisterButton = (Button) findViewById(R.id.writeRegButton);
        // Add a listener to the write register button.
        writeRegisterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// Repeats the config check made on row click. The entry is non-null here because
            	// the button stays disabled until a row has been selected.
            	if (currentAS7020RegisterEntry.getIsConfig() == 1) {
                	// Store the value in Hex from the dialog box
            		currentAS7020RegisterEntry.setValue(Integer.parseUnsignedInt(regValueTextView.getText().toString(), 16));
            		
            		// Update the display for the selected register
            		readRegister();
            	} else {
            		// Reached only if the button is enabled for a read-only entry, because the row
            		// click normally disables it.
            		Toast.makeText(ModifyRegistersActivity.this, currentAS7020RegisterEntry.getName() + " is Read Only", Toast.LENGTH_SHORT).show();
            	}
            }
        });
        // Write register button is only enabled when a register is selected and the selected register
        // is a configuration register. Default state is one of not enabled
        writeRegisterButton.setEnabled(false);
	        
        Button loadConfigButton = (Button) findViewById(R.id.loadConfigButton);
        // Add a listener to the load config button. It opens a file chooser on the app's
        // external files directory.
        loadConfigButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	FileChooserDialog dialog;
            	String pathToExternalStorage;
            	String appDirectory;
            	
            	dialog = new FileChooserDialog(ModifyRegistersActivity.this);
            
            	pathToExternalStorage = Environment.getExternalStorageDirectory().toString();
            	// The same directory saveConfigSettings writes to, so saved files appear in the
            	// chooser. getClass().getPackage().getName() is this activity's Java package.
            	appDirectory = new String(pathToExternalStorage + File.separator + "Android" + File.separator + "data" + File.separator +
            			                    getClass().getPackage().getName()+ File.separator + "files");
            
            	dialog.loadFolder(appDirectory);
                dialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
                    // Called when an existing file is picked. The toast is created first but shown
                    // only after the file has been loaded.
                    public void onFileSelected(Dialog source, File file) {
                        source.hide();
                        Toast toast = Toast.makeText(source.getContext(), "File selected: " + file.getName(), Toast.LENGTH_LONG);
                        loadConfigSettings(file);
                        toast.show();
                    }
                    // Called when the dialog creates a new file. It only reports the name and
                    // loads nothing.
                    public void onFileSelected(Dialog source, File folder, String name) {
                        source.hide();
                        Toast toast = Toast.makeText(source.getContext(), "File created: " + folder.getName() + "/" + name, Toast.LENGTH_LONG);
                         toast.show();
                    }
                });
                dialog.show();
            	
            }
        });
        
        Button saveConfigButton = (Button) findViewById(R.id.saveConfigButton);
        // Add a listener to the save config button.
        saveConfigButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	saveConfigSettings();
            }
        });
        
        Button refreshRegistersButton = (Button) findViewById(R.id.refreshRegsButton);
        // Add a listener to the refresh registers button.
        refreshRegistersButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	refreshAllRegisters();
            }
        });
        
        Button exitRegEditButton = (Button) findViewById(R.id.exitRegEditButton);
        // Add a listener to the exit button.
        exitRegEditButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
                

        // Register the broadcast receiver for "spaceHolder" broadcasts
        IntentFilter filter = new IntentFilter("spaceHolder");
        // Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(mReceiver, filter);

        // Initialize the register list ListView
        mRegisterArrayAdapter = new ArrayAdapter<String>(this, R.layout.register_list_item);
        registerListView.setAdapter(mRegisterArrayAdapter);
        registerListView.setOnItemClickListener(mRegisterClickListener);

        // Populate the list with one row per register
		boolean empty = true;

	    int result = -1;
	    int failCount = 0;
	    
		for (int i = 0; i < as7020RegisterEntries.length; i++) {
			
    		// Clears the shared buffer so each row holds only its own entry.
    		sb.delete(0, sb.length());
    		
        	if (result != 0) failCount++;
        	
    		// Display the value in the row
    		sb.append(as7020RegisterEntries[i].getName()).append("\nAddr: 0x")
    		                                               .append(as7020RegisterEntries[i].getAddressString())
    		                                               .append("  Value: 0x")
    		                                               .append(as7020RegisterEntries[i].getValueString());

			// Rows are added in array order; the click listener relies on position matching the
			// array index.
			mRegisterArrayAdapter.add(sb.toString());
			empty = false;
		}
		
		// Display the number of registers that failed to read or write.
		Log.d("AMS", "Fail Count: " +  Integer.toString(failCount));
		
    }

	/**
	 * Must unregister the receiver registered in onCreate, otherwise Android reports a leaked
	 * receiver.
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
    }	
	
	/**
	 * Loads config values from a CSV in the format saveConfigSettings writes. Only config entries
	 * named in the file change. If the file is missing or a read fails, values are left as they
	 * were at the point of failure and a toast shows the error.
	 */
	void loadConfigSettings(File inputFile) {

		try (InputStream is = new FileInputStream(inputFile);
		     BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is))) {
		    
		    // An empty file yields null here, so nothing is loaded or refreshed.
		    String line = bufferedReader.readLine();
		    // The first line is the header. Its last token must have a value of android-regconfig-1.
		    if (line != null) {
		       String[] stringArray = line.split(",");

		       // Only the last header field is checked, so the header written by
		       // saveConfigSettings ("Name,Address,Value,android-regconfig-1") matches. If the tag
		       // differs, no values are loaded, but the list below is still rebuilt.
		       if (stringArray[stringArray.length - 1].equals("android-regconfig-1")) {
		    	   // Each following line is Name,Address,Value. Update the local copies of the
		    	   // configuration register entries, found by register name.
		    	   for (line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
		    		   stringArray = line.split(",");

		    		   // The first field is the lookup key and must match a register name exactly,
		    		   // case included. Unknown names and blank lines give null here and are
		    		   // skipped; a blank line splits to a single empty string.
		    		   as7020RegisterEntry  localAs7020RegisterEntry = nameToRegisterEntry.get(stringArray[0]);

		    		   // Only the last field is read, and it is parsed as hex, so "GPIO_A,08,1f"
		    		   // sets GPIO_A to 0x1F. The address column is ignored because the entry is
		    		   // found by name. Read-only entries named in the file are left unchanged. A
		    		   // value field that is not hex makes Integer.parseUnsignedInt throw
		    		   // NumberFormatException.
		    		   if (localAs7020RegisterEntry != null && localAs7020RegisterEntry.getIsConfig() == 1) 
		    			   localAs7020RegisterEntry.setValue(Integer.parseUnsignedInt(stringArray[(stringArray.length -1)], 16)); 
		    	   }
		       }
		    
		       // Rebuilds every row because several entries may have changed. This runs whenever
		       // the file has a first line, even if the tag did not match.
		       refreshAllRegisters();
		    }
		    
		} catch (FileNotFoundException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}	
		
		// Update the display of the selected register
		readRegister();
		
	}
	
	/**
	 * Writes every entry's name, address and value to a new timestamped CSV in the app's external
	 * files directory, in the format loadConfigSettings reads. An IOException ends the save with
	 * a toast of its message.
	 */
	void saveConfigSettings() {
		
    	// Take a snap shot of the current time when the configuration items are logged
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();

		try {
				
			// Name pattern is configSettings_YYYY-MM-DD_HH-MM-SS.csv in local time. The resolution
			// is one second, so two saves within the same second share a name and the later one
			// overwrites the earlier.
			String loggingFilename = "configSettings" + "_" + today.format("%Y-%m-%d_%H-%M-%S") + ".csv";

			// Ensuring that logging directory exists under external storage base path.
			// The same location is used with the OpenFolder functionality of the AFileDialog.
			String pathToExternalStorage = Environment.getExternalStorageDirectory().toString(); 
			File   appDirectory          = new File(pathToExternalStorage + File.separator + "Android" + File.separator 
														  + "data"	 + File.separator	
			                                              + getClass().getPackage().getName() + File.separator + "files");
			// Creates the app files directory if it is missing. Without it, FileOutputStream
			// throws FileNotFoundException and the catch ends the save with a toast of it.
			appDirectory.mkdirs();
			String loggingDirectory      = new String(appDirectory.toString());

			File configFile = new File(appDirectory, loggingFilename);
			FileOutputStream fos = new FileOutputStream(configFile);
				
			OutputStreamWriter osw = new OutputStreamWriter(fos);

			// Build the CSV content: a header line and then one Name,Address,Value line per register
			sbOsw.delete(0, sbOsw.length());
  		    sbOsw.append(header).append("\n");
  		    
  		    // Writes every entry, read-only ones included; loadConfigSettings skips those lines
  		    // when reading.
  		    for ( as7020RegisterEntry logEntry : as7020RegisterEntries ) {
  		    	
  		    	StringBuilder sb = new StringBuilder();
	     		sb.append(logEntry.getName()).append(",");
	     		sb.append(logEntry.getAddressString()).append(",");
	     		// Address and value are lowercase hex digits without "0x", two of them for a set
	     		// value and ffffffff for one never set; loadConfigSettings parses them as hex.
	     		sb.append(logEntry.getValueString());
  			
  			    sbOsw.append(sb).append("\n");
  		    }
            
			osw.write(sbOsw.toString());

			if (osw != null) {
			    try {
			    	// Closing the writer flushes its buffered characters into fos. Until this
			    	// call, text written through osw may not have reached the file.
			    	osw.close();
			    } catch (IOException ioEx) {
			        // The text may not have reached the file, so the save has failed.
			        throw ioEx;
			    }
			}
				
			if (fos != null) {
			    try { 
			    	// Closing the writer already closed fos, and closing a closed FileOutputStream
			    	// has no further effect.
			    	fos.close ();
			    } catch (IOException ioEx) {
			        // Do nothing
			    }
			}

			// Trigger the media scanner to notify the Android system that a new file has been created 
			// or added. Once the operation is complete the media provider will be aware of the new file. 
			// This will then allow it to be viewed by all "lookup" applications (such as the Open 
			// Folder of AFileDialog). 				
			MediaScannerConnection.scanFile(this,  
			            new String[] {loggingDirectory + File.separator + loggingFilename}, null, null);
			       
			// Show the name of the saved file
			Toast.makeText(this, loggingFilename,Toast.LENGTH_SHORT).show();
				
		} catch (FileNotFoundException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				
		} catch (IOException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				
		}
			
    	
	}

	/**
	 * Rebuilds all list rows from the current entry values, in array order.
	 */
	void refreshAllRegisters()
	{
    	List<String> tempList;	
        
    	// Rows are collected first so the adapter is cleared and refilled in one step.
    	tempList = new ArrayList<String>();
		
		for (int i = 0; i < as7020RegisterEntries.length; i++) {

    		sb.delete(0, sb.length());

    		// Display the value in the row
    		sb.append(as7020RegisterEntries[i].getName()).append("\nAddr: 0x")
    		                                               .append(as7020RegisterEntries[i].getAddressString())
    		                                               .append("  Value: 0x")
    		                                               .append(as7020RegisterEntries[i].getValueString());

			tempList.add( sb.toString() );	
			
		
		}
		
		// Replaces every row in array order, so row positions keep matching array indexes for the
		// click listener.
		mRegisterArrayAdapter.clear();
		mRegisterArrayAdapter.addAll(tempList);
		mRegisterArrayAdapter.notifyDataSetChanged();
	}

}
