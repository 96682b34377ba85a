/*
 * Holds one stored waiting period: start and stop hour and minute, the minutes between them and
 * the running total when it was saved. fetchValues reads these through the getters to redraw past
 * rows.
 */
package com.calnovex.driver;

public class WaitingDetail {
	int startH ;
    int startM ; // M is for minute
    int stopH ;
    int stopM ; 
    int difference ;
    int totalTime ;
    
    public WaitingDetail() {
    }
    
    /**
     * Minute comes before hour for each end, unlike the field order, so callers pass startM,
     * startH, stopM, stopH in that order.
     */
    public WaitingDetail(int startM , int startH, int stopM , int stopH , int difference , int totalTime){
        this.startH = startH;
        this.startM = startM;
        this.stopH = stopH;
        this.stopM = stopM;
        this.difference = difference;
        this.totalTime = totalTime;
    }
    
    // Setters 
    public void set_startH(int startH) {
		this.startH = startH;
	}

	public void set_startM(int startM) {
		this.startM = startM;
	}

	public void set_stopH(int stopH) {
		this.stopH = stopH;
	}

	public void set_stopM(int stopM) {
		this.stopM = stopM;
	}

	public void set_difference(int difference) {
		this.difference = difference;
	}

	public void set_totalTime(int totalTime) {
		this.totalTime = totalTime;
	}

	// Getters
    public int get_startH() {
		return startH;
	}

	public int get_startM() {
		return startM;
	}

	public int get_stopH() {
		return stopH;
	}

	public int get_stopM() {
		return stopM;
	}

	public int get_difference() {
		return difference;
	}

	
	public int get_totalTime() {
		return totalTime;
	}

}
