/*
 * Declares a checker that turns a scanned code into a Result, along with the Scan and Result value
 * types it uses. A Result is either a failure carrying one of the error constants and a message,
 * or a success carrying scans with error 0.
 */
package net.seldatia.temscanner;

public interface TicketChecker {

    class Scan {
    	Scan(int sale, int ticket, String station, String time) {
    		super();
    		this.sale = sale;
    		this.ticket = ticket;
    		this.station = station;
    		this.timestamp = time;
    	}
    	int sale;
    	int ticket;
    	String station;
    	String timestamp;
    	int sequence = 0;
	}

	class Result {
    	final static int DUPLICATE_SCAN = 1;
    	final static int CHECKSUM_FAILURE = 2;
    	final static int INVALID_SYNTAX = 3;

    	Result(String code, int error, String message) {
    		super();
    		ok = false;
    		this.code = code;
    		this.error = error;
    		this.message = message;
    	}
    	Result(String code, Scan[] newScans) {
    		super();
    		ok = true;
    		this.code = code;
    		this.error = 0;
    		this.scans = newScans;
    	}
    	String code;
    	Scan[] scans;
    	boolean ok;
    	int error;
    	String message;
    }

    Result Check(String code);
}
