/*
 * Pairs a running count with the most recent touit it was built for. The type, sender and receiver
 * are all read from that touit and fall back to 0 or null when none is set.
 */
package com.bridatra.touiteur;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.User;

public class TouitReceiverCounter {
    
    private int counter;
    private TimeStampedTouit touit;

    public TouitReceiverCounter(int initialCounter, TimeStampedTouit touit) {
        counter = initialCounter;
        this.touit = touit;
    }
    
    /**
     * Starts with a count of zero and no touit, so getCounterType returns 0 and both user getters
     * return null.
     */
    public TouitReceiverCounter(){
        this(0, null);
    }

    public void setCounter(int counterParam) {
        counter = counterParam;
    }
    
    public void setTouit(TimeStampedTouit touit) {
        this.touit = touit;
    }
    
    public int getCounter() {
        return counter;
    }
    
    /**
     * The touit's type is widened to long, or 0 when no touit is set.
     */
    public long getCounterType() {
        return this.touit != null ? this.touit.getType() : 0;
    }
    
    public TimeStampedTouit getTouit(){
        return this.touit;
    }
    
    public User getReceiverUser(){
        return this.touit != null ? this.touit.getReceiverAccount() : null;
    }
    
    public User getSenderUser(){
        return this.touit != null ? this.touit.getSender() : null;
    }

    @Override
    public String toString() {
        return "TouitReceiverCounter{" +
                "counter=" + counter +
                ", counterType=" + ( this.touit != null ? this.touit.getType() : 0 )+
                ", touitId=" + ( this.touit != null ? this.touit.getId() : null )+
                ", touitType=" + ( this.touit != null ? this.touit.getType() : null )+
                ", touitSender=" + ( this.touit != null ? this.touit.getSender() : null )+
                ", touitReceiver=" + ( this.touit != null ? this.touit.getReceiverAccount() : null )+
                '}';
    }
}
