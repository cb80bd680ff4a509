/*
 * Keeps a list of puzzle games in an MIDP record store. Record 1 holds the current game number,
 * record 2 the game count, and game n has three records at 3n, 3n+1 and 3n+2. Only getGameName,
 * getGameCount and getCurrentGame open the store when it is null, and only getGameName loads
 * gameCount. The other readers and writers therefore expect one of those calls to have come first.
 */
package com.ixbenix.records;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameRecordStore {
    // record form:
	// first:  current record(rank)
	// second: count record(rank)
	// then three records for every game n:
	// 3n:     the game's title
	// 3n+1:   the game's content
	// 3n+2:   the game's extra info
	
	private static final String storeName = "box";
	/**
	 * Stays 0 until getGameName reads record 2. Until then any positive gameNum fails the bound
	 * check: getGameExtra(3) returns "no game of 3, the max game is 0".
	 */
	private int gameCount = 0;                          // number of games
	private RecordStore store = null;                   //record store
	
	/**
	 * Creates and seeds the store. The layout rests on a new store handing out record ids 1, 2, 3
	 * and so on in add order. Ten levels give 2 + 30 = 32 records, with game 10 at 30, 31 and 32.
	 * The slot the layout calls the title holds the level string, and the content slot holds the
	 * answer.
	 */
	private void initRecords() {
		String[] levels = new String[]{
				"4.00204003340200000102", 
				"5.2210022300405040032200022",
				"5.4000412300003020323040004",
				"6.222000204400202620202330203002220002", 
				"4.00000020204035005001",
				"5.0002260300025005000000022",
				"5.2010205400003204203000022", 
				"6.220022206022000322004050203020222000",
				"5.010402020302440322023022000222", 
				"5.400000223000203322200002640002", 
				};
		int length = levels.length;
		
		
		// Only the first four games get answer strings. The rest are stored as empty records so
		// every game still has three slots.
		String[] answers = new String[length];
		for (int i = 0; i < answers.length; i++) {
			answers[i]="";
		}
		answers[0] = "14411367224531824523323311888";
		answers[1] = "42277224531881136";
		answers[2] = "14442261113332222448333114631114442222"
				+ "371183224415523331144822354177";
		answers[3] = "1332228855223311148144222741113322611332224244571111"
				+ "4422272354411133233222824411411774422335"
				+"2422355";
		
		
		
		try {
	      store = RecordStore.openRecordStore(storeName, true);
	    
	    } catch (RecordStoreException ex) {
	      // catch any RecordStore specific errors here
	      System.err.println(ex.toString());
	    }
		
		
		// These two must be added before any game so they take ids 1 and 2. The current game
		// starts at 1.
		addRecord("1", store);                                               // current game
		addRecord(String.valueOf(length), store);                            // game count

		for (int i = 0; i < length; i++) {
			addRecord(levels[i], store);
			addRecord(answers[i], store);
			addRecord("", store);                  // extra info, empty at first
		}
	
	}	
	private void openStore() {
		// A null list means this MIDlet suite has no record stores yet. In that case initRecords
		// creates, fills and opens the store, and it is not opened a second time below.
		if (RecordStore.listRecordStores() == null) {
			initRecords();
			return;
		}
		
	    // Opens without creating. If this store is missing while the suite has other stores,
	    // initRecords creates and seeds it.
	    try {
	      store = RecordStore.openRecordStore(storeName, false);
	    } catch (RecordStoreNotFoundException e){
	    	System.err.println(e.toString());
	    	initRecords();
	    } catch (RecordStoreException ex) {
	      // catch any RecordStore specific errors here
	      System.err.println(ex.toString());
	    }
		
	}
	/**
	 * A gameNum of 0 means the current game. If record 1 holds "2", the title comes from record 6.
	 */
	public String getGameName(int gameNum) {
		if(store == null){
			openStore();
		}
		String result = null;

		try {	
			// Refreshes the count that the bound checks in the other methods depend on.
			gameCount = Integer.parseInt(new String(store.getRecord(2)));
			if(gameNum == 0){
				gameNum =  Integer.parseInt(new String(store.getRecord(1)));
			}else if(gameNum > gameCount){
				return "no game of "+gameNum+", the max game is "+gameCount;
			}
			result = new String(store.getRecord(3*gameNum));
		} catch (RecordStoreException ex) {
			System.err.println(ex.toString());
			return "a error occured ";
		}
		return result;
	}
		
	protected String getGameDescription(int gameNum) {
		String result = null;
		try {
			if(gameNum == 0){
				gameNum = Integer.parseInt(new String(store.getRecord(1)));
			}else if(gameNum > gameCount){
				return "no game of "+gameNum+", the max game is "+gameCount;
			}
			byte[] b = store.getRecord(3*gameNum+1);
		    // getRecord returns null for a record with no data, and that case is returned as an
		    // empty string.
		    if(b == null){
		    	return "";
		    }
			result = new String(b);
		} catch (RecordStoreException ex) {
			System.err.println(ex.toString());
			return "a error occured ";
		}
		return result;
	}
		
	public String getGameCount() {
		String result = null;
		try {
			if(store == null){
				openStore();
			}
			result = new String(store.getRecord(2));
		} catch (RecordStoreException ex) {
			System.err.println(ex.toString());
			return "a error occured ";
		}
		return result;
	}
		
    public String getCurrentGame(){
    	String result = null;
		try {
			if(store == null){
				openStore();
			}
			result = new String(store.getRecord(1));
		} catch (RecordStoreException ex) {
			System.err.println(ex.toString());
			return "a error occured ";
		}
		return result;
    }	
		
	
	public String getGameData(int gameNum) {
		byte[] b =null;
		String result = null;
		try {
			if(gameNum == 0){
				gameNum = Integer.parseInt(new String(store.getRecord(1)));
			}else if(gameNum > gameCount){
				return "no game of "+gameNum+", the max game is "+gameCount;
			}
			// This reads 3n+1, the same record as getGameDescription.
			b = store.getRecord(3*gameNum+1);
		    if(b == null){
		    	return "";
		    }
			result = new String(b);
		} catch (RecordStoreException ex) {
			System.err.println(ex.toString());
			return "a error occured ";
		}
		return result;
	}
	
	/**
	 * Reads slot 3n+2, which stays empty until setGameExtra writes it.
	 */
	public String getGameExtra(int gameNum) {
		byte[] b =null;
		String result = null;
		try {
			if(gameNum == 0){
				gameNum = Integer.parseInt(new String(store.getRecord(1)));
			}else if(gameNum > gameCount){
				return "no game of "+gameNum+", the max game is "+gameCount;
			}
			b = store.getRecord(3*gameNum+2);
		    if(b == null){
		    	return "";
		    }
			result = new String(b);
		} catch (RecordStoreException ex) {
			System.err.println(ex.toString());
			return "a error occured ";
		}
		return result;
	}

	/**
	 * Readers pass record 1 to Integer.parseInt, so info must be a decimal game number. Otherwise
	 * later calls with gameNum 0 throw NumberFormatException, which they do not catch.
	 */
	public void setCurrentGame(String info){
		try {
			store.setRecord(1, info.getBytes(), 0, info.getBytes().length);
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns 1 after a write. It returns 0 when gameNum is above gameCount or the store throws. A
	 * gameNum of 0 writes to the current game's extra slot.
	 */
	public int setGameExtra(int gameNum ,String info){
		int result = 0;
		try {
			if(gameNum == 0){
				gameNum = Integer.parseInt(new String(store.getRecord(1)));
			}else if(gameNum > gameCount){
				return result;
			}
			store.setRecord(3*gameNum+2, info.getBytes(), 0, info.getBytes().length);
			result = 1;
		}  catch (RecordStoreException ex) {
			ex.printStackTrace();
			result = 0;
		}
		return result;
	}
	/**
	 * Returns the new record's id, or 0 when the add throws. In that case the delete below is
	 * tried with id 0 and any error it raises is only printed.
	 */
	private int addRecord(String data, RecordStore rs) {
	    int id = 0;
	    try {
	      byte[] b = data.getBytes();
	      id = rs.addRecord(b, 0, b.length);
	    } catch (RecordStoreException ex) {
	      System.err.println(ex.toString());
	      // if record should be recoverable, take action now
	      try {
	        rs.deleteRecord(id); // delete the broken record
	      } catch (Exception e) {
	        System.err.println(e.toString());
	      }
	    }
	    return id;
	  }
	
	  /**
	   * The store field keeps its reference, so the null checks in the getters will not reopen the
	   * store after this call.
	   */
	  public  void closeStore() {
	    try {
	      store.closeRecordStore();
	    } catch (RecordStoreException ex) {
	      System.err.println(ex.toString());
	    }
	  }
}
