/*
 * Keeps a ten-entry high-score table in two parallel static arrays, names and decimal score
 * strings, ordered from highest to lowest, and mirrors it in a record store. The constructor loads
 * stored records over the defaults. addHighScore replaces the lowest entry and re-sorts, and
 * saveScores rewrites the whole store from the arrays. Each record is 13 bytes: up to 8 name
 * characters, then the score as five single decimal digits.
 */
import javax.microedition.rms.RecordStore;

public final class GameLoop {
	private String recordStoreName = "BAHA";
	public static String[] playerNames = new String[] { "Avery", "Blake", "Casey", "Devon", "Ellis", "Finley", "Gray", "Harper", "Indigo", "Jordan" };
	/**
	 * Parallel to playerNames: index i holds the score of name i, kept as text and parsed whenever
	 * it is compared.
	 */
	public static String[] scores = new String[] { "100", "90", "80", "70", "60", "50", "40", "30", "20", "10" };

	public GameLoop() {
		this.loadScores();
	}

	/**
	 * Returns false if the store is missing or unreadable, and the defaults then stay. Records are
	 * read only when there are exactly as many as table entries; otherwise the store is closed
	 * untouched.
	 */
	private boolean loadScores() {
		RecordStore store;
		try {
			store = RecordStore.openRecordStore(this.recordStoreName, false);
		} catch (Exception e) {
			return false;
		}

		int numRecords;
		try {
			numRecords = store.getNumRecords();
		} catch (Exception e) {
			return false;
		}

		// Each record: 8 name bytes followed by 5 score digits
		byte[] record = new byte[13];
		if (numRecords == scores.length) {
			try {
				for(int i = 0; i < numRecords; ++i) {
					// Record ids start at 1.
					store.getRecord(i + 1, record, 0);
					playerNames[i] = "";
					StringBuffer buffer;

					for(int j = 0; j < 8; ++j) {
						// The zero padding of short names is dropped.
						if (record[j] >= 31) {
							buffer = new StringBuffer();
							playerNames[i] = buffer.append(playerNames[i]).append((char)record[j]).toString();
						}
					}

					buffer = new StringBuffer();
					// The five digit bytes are joined as text and parsed, so 0,0,1,0,0 becomes
					// "00100" and then 100.
					int score = record[8];
					score = Integer.parseInt((new StringBuffer()).append((new StringBuffer()).append((new StringBuffer()).append((new StringBuffer()).append("").append(score).toString()).append(record[9]).toString()).append(record[10]).toString()).append(record[11]).append(record[12]).toString());
					scores[i] = buffer.append("").append(score).toString();
				}
			} catch (Exception e) {
				return false;
			}
		}

		try {
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Deletes and recreates the store so it holds exactly the current table; a failed delete is
	 * ignored.
	 */
	public final boolean saveScores() {
		try {
			RecordStore.deleteRecordStore(this.recordStoreName);
		} catch (Exception e) {
			;
		}

		RecordStore store;
		try {
			store = RecordStore.openRecordStore(this.recordStoreName, true);
		} catch (Exception e) {
			return false;
		}

		byte[][] records = new byte[scores.length][13];

		int i;
		int j;
		int score;
		int rest;
		for(i = 0; i < scores.length; ++i) {
			score = Integer.parseInt(scores[i]);

			for(j = 0; j < playerNames[i].length(); ++j) {
				records[i][j] = (byte)playerNames[i].charAt(j);
			}

			// Splits the score into five decimal digits, so 12345 becomes 1,2,3,4,5.
			records[i][8] = (byte)(score / 10000);
			rest = score % 10000;
			records[i][9] = (byte)(rest / 1000);
			rest %= 1000;
			records[i][10] = (byte)(rest / 100);
			rest %= 100;
			records[i][11] = (byte)(rest / 10);
			rest %= 10;
			records[i][12] = (byte)rest;
		}

		int numRecords;
		try {
			numRecords = store.getNumRecords();
		} catch (Exception e) {
			return false;
		}

		// Records are overwritten in place when the delete failed and old ones remain. Otherwise
		// they are appended and get ids 1 to 10 in order.
		if (numRecords != 0) {
			try {
				for(i = 0; i < records.length; ++i) {
					store.setRecord(i + 1, records[i], 0, records[i].length);
				}
			} catch (Exception e) {
				return false;
			}
		} else {
			try {
				for(i = 0; i < records.length; ++i) {
					store.addRecord(records[i], 0, records[i].length);
				}
			} catch (Exception e) {
				return false;
			}
		}

		try {
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A score that ties the lowest entry also qualifies.
	 */
	public static boolean qualifiesForHighScore(int score) {
		return score >= Integer.parseInt(scores[scores.length - 1]);
	}

	/**
	 * Overwrites the lowest entry, then exchange-sorts both arrays together by descending score.
	 * Equal scores are not swapped, so a new score equal to an existing one ends up below it.
	 */
	public static void addHighScore(String name, int score) {
		scores[scores.length - 1] = (new StringBuffer()).append("").append(score).toString();
		playerNames[scores.length - 1] = (new StringBuffer()).append("").append(name).toString();

		for(int i = 0; i < scores.length; ++i) {
			for(int j = i + 1; j < scores.length; ++j) {
				if (Integer.parseInt(scores[i]) < Integer.parseInt(scores[j])) {
					String swappedScore = scores[i];
					scores[i] = scores[j];
					scores[j] = swappedScore;
					String swappedName = playerNames[i];
					playerNames[i] = playerNames[j];
					playerNames[j] = swappedName;
				}
			}
		}

	}
}
