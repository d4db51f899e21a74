package com.garrotor.advert.adattribution;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garrotor.advert.VerveHandler;
import com.garrotor.advert.internal.Logger;

/**
 * Helper class that allows to poll and listen to the state of the bluetooth adapter and handles 
 * turning bluetooth off.
 */
public abstract class BluetoothStateHandler
{
    /** Delay before checking a bluetooth state change **/
    private static final int REPEAT_DELAY_MS = 2 * 1000;
    
    /** Status indicating if bluetooth was on the last time it was checked **/
    boolean bluetoothOn;
    
    /**
     * Tracked here because calling unregisterReceiver on a receiver that is not registered throws.
     */
    private boolean receiverRegistered;
    /**
     * Holds the last state handed to the callbacks, so repeated broadcasts of the same state cause
     * no second callback.
     */
    private boolean lastReportedOn;
    /** Label used to distinguish client **/
    private String deviceLabel = "";
    final Context context;
    
    /**
     * Constructor for bluetooth state handler.
     * 
     * @param ctx application context
     * @param label log label 
     */ 
    public BluetoothStateHandler(Context ctx, String label) {
        // The starting state counts as already reported, so no callback fires for the state found
        // at construction.
        bluetoothOn = BluetoothUtils.isBluetoothOn();
        receiverRegistered = false;
        lastReportedOn = bluetoothOn;
        deviceLabel = label;
        context = ctx;
    }
    
    /**
     * Method called when bluetooth is turned on
     */
    public abstract void onBluetoothOn();
    
    /**
     * Method called when bluetooth is turned off
     */
    public abstract void onBluetoothOff();
    
    /**
     * Registers bluetooth state receiver
     */
    public void registerBluetoothReceiver() {
        context.registerReceiver(stateReceiver , new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        receiverRegistered = true;
    }
    
    /** 
     * Unregister bluetooth state receiver 
     */
    public void unregisterBluetoothReciver() {
        // Throws IllegalArgumentException if the receiver is not currently registered; check
        // isBluetoothReceiverRegistered first.
        context.unregisterReceiver(stateReceiver);
        receiverRegistered = false;
    }

    /** 
     * Is bluetooth receiver registered for stare state changes? 
     */
    public boolean isBluetoothReceiverRegistered() {
        return receiverRegistered;
    }

    /**
     * Restarts bluetooth state polling
     */
    final void restartPolling() 
    {
        // Stopping first is needed because single() is ignored while a run is pending. Each
        // broadcast therefore pushes the check 2 seconds later, so quick toggles end in one report
        // of the final state.
        pollHandler.stopRepeat();
        pollHandler.single(REPEAT_DELAY_MS);
    }
       
    /**
     * check state
     * 
     * @param context
     */
    final void checkState(Context context) 
    {
        // Callbacks fire only when the state differs from the last reported one. For example, on,
        // then off, then on within 2 seconds reports nothing.
        if (lastReportedOn != bluetoothOn)
        {
            if (bluetoothOn) {
                reportBluetoothTurnedOn(context, deviceLabel);
                onBluetoothOn();
            } else {
                reportBluetoothTurnedOff(context, deviceLabel);
                onBluetoothOff();
            }
            lastReportedOn = this.bluetoothOn;
        }
    }

    /**
     * Report bluetooth turned off in SupportService logs
     * 
     * @param ctx context
     * @param label client's label
     */
    public static void reportBluetoothTurnedOff(Context ctx, String label)
    {
        SupportServiceUtils.logMessage(ctx, label + " Bluetooth turned off");
    }
    
    /**
     * Report bluetooth turned on in SupportService logs
     * 
     * @param ctx context
     * @param label client's label
     */
    public static void reportBluetoothTurnedOn(Context ctx, String label)
    {
        SupportServiceUtils.logMessage(ctx, label + " Bluetooth turned on");
    }
            
    private final VerveHandler pollHandler = new VerveHandler() {
        @Override
        public void execute() {
            checkState(context);
        }};
        
    /** Receiver that handles bluetooth state changes*/
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The TURNING states are only logged and do not change bluetoothOn or trigger a check.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                case BluetoothAdapter.STATE_OFF:
                    Logger.logDebug("BluetoothReceiver: STATE_OFF");
                    bluetoothOn = false;
                    restartPolling();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Logger.logDebug("BluetoothReceiver: STATE_TURNING_OFF");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Logger.logDebug("BluetoothReceiver: STATE_ON");
                    bluetoothOn = true;
                    restartPolling();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Logger.logDebug("BluetoothReceiver: STATE_TURNING_ON");
                    break;
                }
            }
        }        
    }; 
}
