package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps a score table in a record store named after TextScrambler.key. Each entry is a text record
 * "group:G,name:N,score:S,extra1:,extra2:,date:yyyy/mm/dd,timestamp:hh:nn:ss", stored scrambled
 * behind its 8-character key.
 */
public final class ScoreBoard
{
	/**
		Initialize the score board.
		@param maxEntries Maximum number of entries to be kept.
		@param highFirst Unused; entries are always arranged from largest to smallest value.
	*/

	public static void init(
		final int maxEntries,
		final boolean highFirst)
	{
		ScoreBoard.maxEntries = maxEntries;
		ScoreBoard.descending = true;

		if (theme == null)
		{
			ScoreBoard.theme = new ScoreBoardDrawer();
		}
	}

	/**
		Add a new entry to the score board. The entry will be automatically arranged with existing entries.
		@param name Name associated with the new entry.
		@param score Score value associated with the new entry.
		@param extra1 Unused; an empty value is stored.
		@param extra2 Unused; an empty value is stored.
		@param group Optional group field associated with the new entry, <i>null</i> for none.
	*/

	public static void addScore(
		final String name,
		final int score,
		final String extra1,
		final String extra2,
		String group)
	{
		try
		{
			ObjectList scores = new ObjectList(10, 50, "ScoreBoard.scores");
			RecordStore rs = RecordStore.openRecordStore(buildStoreName(), true, 0, true);
	
			// Loads every record of this group; they are written back below together with the new
			// entry, and only then deleted, so a failed write keeps them. A null group matches all
			// records, so then the whole store is rewritten and trimmed to maxEntries.
			int firstNew = rs.getNextRecordID();
			loadRecords(rs, group, scores, 0); // load filtered records
		
			if (group == null)
			{
				group = "";
			}
			
			Calendar c = Calendar.getInstance(TimeZone.getDefault());
			
			CharBuffer item = CharBuffer.of("group:");
			item.append(group); // group indicator
			item.append(",name:");
			item.append(name); // name indicator
			item.append(",score:");
			item.append(score); // score indicator
			item.append(",extra1:");
			item.append(""); // extra info indicator #1
			item.append(",extra2:");
			item.append(""); // extra info indicator #2
			item.append(",date:");
			int yyyy = c.get(Calendar.YEAR);
			int mm = c.get(Calendar.MONTH) + 1;
			int dd = c.get(Calendar.DAY_OF_MONTH);
			CharBuffer temp = CharBuffer.create();
			if (yyyy < 10)
			{
				temp.append("0");
			}
			temp.append(String.valueOf(yyyy));
			temp.append("/");
			if (mm < 10)
			{
				temp.append("0");
			}
			temp.append(String.valueOf(mm));
			temp.append("/");
			if (dd < 10)
			{
				temp.append("0");
			}
			temp.append(String.valueOf(dd));
			item.append(temp); // date indicator
			temp.recycle();
			item.append(",timestamp:");
			int hh = c.get(Calendar.HOUR_OF_DAY);
			int nn = c.get(Calendar.MINUTE);
			int ss = c.get(Calendar.SECOND);
			temp = CharBuffer.create();
			if (hh < 10)
			{
				temp.append("0");
			}
			temp.append(String.valueOf(hh));
			temp.append(":");
			if (nn < 10)
			{
				temp.append("0");
			}
			temp.append(String.valueOf(nn));
			temp.append(":");
			if (ss < 10)
			{
				temp.append("0");
			}
			temp.append(String.valueOf(ss));
			item.append(temp);
			temp.recycle();
			scores.add(item);
			
			sortRecords(scores); // sort entries
			// Only the first maxEntries after sorting are kept; the rest are recycled.
			for (int i = scores.size-1; i >= maxEntries; i--)
			{
				((CharBuffer) scores.get(i)).recycle();
				scores.removeAt(i);
			}
			
			int size = scores.size;
			for (int i = 0; i < size; i++)
			{
				CharBuffer data = ((CharBuffer) scores.get(i));
				
				// scramble the entry with a time-based key and store the key
				// in front of it
				
				String tick = TextScrambler.toPaddedHex((int) System.currentTimeMillis());
				TextScrambler.scramble(data, tick);
				data.insert(tick, 0);
				
				byte[] record = data.toBytes();
				rs.addRecord(record, 0, record.length);
				data.recycle();
			}
			// delete the filtered records older than the ones just written, and drop what was read
			loadRecords(rs, group, scores, firstNew);
			for (int i = scores.size - 1; i >= size; i--)
			{
				((CharBuffer) scores.get(i)).recycle();
			}
			
			rs.closeRecordStore();
			scores.free();
			// Marks the stored table as changed for readers.
			needsReload = true;
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
	}

	private static void loadRecords(
		RecordStore rs, String group, 
		ObjectList result, int destroyBelow)
	{
		if (group == null)
		{
			group = "";
		}

		try
		{
			RecordEnumeration iter = rs.enumerateRecords(null, null, false);
			
			while (iter.hasNextElement())
			{
				int next = iter.nextRecordId();
				byte[] buffer = rs.getRecord(next);
				
				CharBuffer record = CharBuffer.of(new String(buffer));
				// the first 8 chars hold the key of the scrambled rest
				
				CharBuffer head = record.substring(0, 8);
				record.removeFirst(8);
				
				// restore the original entry text
				TextScrambler.unscramble(record, head.toString());
				head.recycle();
				
				CharBuffer ref = ScoreBoard.getField(record, "group");
				// An empty group matches every record.
				boolean eligible = (group.length() == 0) 
					|| ref.equalsText(group);
				ref.recycle();

				if (eligible)
				{
					result.add(record);
					if (next < destroyBelow)
					{
						rs.deleteRecord(next); // delete filtered record
					}
				}
				else
				{
					record.recycle(); // recycle non-matching records
				}
			}
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Exchange sort on the parsed score field, largest first while descending; equal scores keep
	 * no fixed order. Slots start at the list's array offset in its payload array.
	 */
	private static void sortRecords(final ObjectList records)
	{
		int size = records.size;
			
		Object[] array = ((Object[]) records.getPayload());
		int offset = records.getArrayOffset();
			
		for (int i = 0; i < size; i++)
		{
			for (int j = i+1; j < size; j++)
			{
				CharBuffer tempA = ScoreBoard.getField(((CharBuffer) array[offset+i]), "score");
				CharBuffer tempB = ScoreBoard.getField(((CharBuffer) array[offset+j]), "score");
					
				int scoreA = tempA.parseInt();
				int scoreB = tempB.parseInt();
				
				tempA.recycle();
				tempB.recycle();
	
				if (((ScoreBoard.descending) && (scoreA < scoreB)) 
					|| ((ScoreBoard.descending == false) && (scoreA > scoreB)))
				{
					Object swap = array[offset+i];
					array[offset+i] = array[offset+j];
					array[offset+j] = swap;
				}
			}
		}
	}

	/**
	 * Returns the text after "tag:" up to the next comma. For example, tag "score" in
	 * "...,score:120,extra1:" gives "120". Callers recycle the result.
	 */
	private static CharBuffer getField(
		final CharBuffer record,
		final String tag)
	{
		if (record == null)
		{
			return null;
		}

		int loc = (record.indexOf(tag + ":") == 0) ? 0 : record.indexOf("," + tag + ":") + 1;
		// The name comes before the later fields and may itself hold ",tag:", so the last match
		// is the field.
		for (int next; loc > 0 && (next = record.indexOfString("," + tag + ":", loc)) != -1; )
		{
			loc = next + 1;
		}
		CharBuffer value = record.substringFrom(loc + tag.length() + 1);
		if ((loc = value.indexOf(',')) != -1)
		{
			value.truncate(loc);
		}

		return value;
	}

	private static String buildStoreName()
	{
		CharBuffer name;
		(name = CharBuffer.of(TextScrambler.key)).append("-Score");
		String result = name.toString();
		name.recycle();
		return result;
	}

	/**
		Initialize a view for score board display. The view gets three columns of
		equal width and its height is rounded down to a multiple of the maximum
		number of entries.
		@param view Entity bearing the view.
		@param width Unused.
		@param titles List of title elements for this view, one per column.
		@param groups List of group elements for this view, one per column.
		@param sizeFraction Unused.
		@param title Main title string to be displayed, <i>null</i> to remove.
		@param subtitle Heading title string to be displayed, <i>null</i> to remove.
	*/

	public static void initView(
		final Entity view, final int width,
		final String[] titles, final String[] groups, final int[] sizeFraction,
		final String title, final String subtitle)
	{
		view.theme = theme;

		view.setText("");
		view.type = 0;
		view.status = 0;

		ScoreBoard.count = 3;
		// titles and groups need at least three elements.
		ScoreBoard.names = new String[3];
		ScoreBoard.groups = new String[3];
		ScoreBoard.columnWidths = new int[3];
		ScoreBoard.title = (title != null ? new String(title) : null);
		ScoreBoard.subtitle = (subtitle != null ? new String(subtitle) : null);

		for (int i = 0; i < 3; i++)
		{
			ScoreBoard.names[i] = new String(titles[i]);
			ScoreBoard.groups[i] = new String(groups[i]);
		}

		// Three equal columns from view.width. The sum drops the remainder, so width 100 gives 33
		// each and a total width of 99.
		int sum = view.width;
		for (int i = 0; i < 3; i++)
		{
			ScoreBoard.columnWidths[i] = sum / 3;
		}
		sum = 0;
		for (int i = 0; i < 3; i++)
		{
			sum += ScoreBoard.columnWidths[i];
		}
		// Height is rounded down to a multiple of maxEntries, so 103 with 5 entries gives 100.
		// maxEntries must be non-zero.
		int h = view.height / maxEntries * maxEntries;
		view.setSize(sum, h);
	}

	/**
		Release resources held by the score board. 
		@param view Entity bearing views to be removed.
	*/

	public static void release(final Entity view)
	{
		// Runs only after initView. Setting count to -1 makes repeated calls do nothing. records
		// must be loaded by then.
		if (ScoreBoard.count > 0)
		{
			view.theme = null;

			ScoreBoard.names = null;
			ScoreBoard.groups = null;
			ScoreBoard.columnWidths = null;
			ScoreBoard.title = null;
			ScoreBoard.subtitle = null;

			ScoreBoard.count = -1;
			
			clearRecords();
			ScoreBoard.records.free();
			ScoreBoard.records = null;
			needsReload = true;
		}
	}

	private static void clearRecords()
	{
		int size = records.size;
		for (int i = 0; i < size; i++)
		{
			((CharBuffer) records.get(i)).recycle();
		}
		records.clear();
	}

	static void reset()
	{
		clearRecords();
	}
	
	// package-level access to the private helpers:
	
	static String getStoreName()
	{
		return buildStoreName();
	}
	
	static void loadRecordsFiltered(
		RecordStore rs,
		String group,
		final ObjectList records)
	{
		loadRecords(rs, group, records, 0);
	}
	
	static void sortAll(final ObjectList records)
	{
		sortRecords(records);
	}
	
	static int getMaxEntries()
	{
		return maxEntries;
	}
	
	static CharBuffer getFieldValue(CharBuffer record, String field)
	{
		return getField(record, field);
	}
	
	private static int maxEntries = 5;
	private static boolean descending = true;
	private static ScoreBoardDrawer theme;
	static int count;
	static String[] names;
	static String[] groups;
	static int[] columnWidths;
	static String title;
	static String subtitle;
	
	static ObjectList records = null;
	
	static boolean needsReload = true;
}
