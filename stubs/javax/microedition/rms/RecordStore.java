// Stand-in for the handset's MIDP record store (javax.microedition.rms): each store is a file in
// the folder named by the system property rms.dir (default: .rms in the user's home), so records
// outlive a restart. Record ids count from 1.
package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike MIDP, failures throw IOException, or IndexOutOfBoundsException for a bad record id,
 * instead of RecordStoreException and its subclasses. Closing does nothing here, whereas MIDP
 * closes a store once it has been closed as often as opened.
 */
public class RecordStore
{
	private final File file;
	private final List<byte[]> records = new ArrayList<byte[]>();

	private RecordStore(File file) throws IOException
	{
		this.file = file;
		if (file.exists())
		{
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try
			{
				for (int count = in.readInt(); count > 0; --count)
				{
					byte[] record = new byte[in.readInt()];
					in.readFully(record);
					records.add(record);
				}
			}
			finally
			{
				in.close();
			}
		}
	}

	public static RecordStore openRecordStore(String name, boolean createIfNecessary) throws IOException
	{
		File dir = new File(System.getProperty("rms.dir", new File(System.getProperty("user.home"), ".rms").getPath()));
		File file = new File(dir, name + ".rms");
		if (!file.exists() && !createIfNecessary)
		{
			throw new IOException("no record store " + name);
		}
		dir.mkdirs();
		return new RecordStore(file);
	}

	public int getNumRecords()
	{
		return records.size();
	}

	public byte[] getRecord(int recordId)
	{
		return records.get(recordId - 1).clone();
	}

	public int addRecord(byte[] data, int offset, int length) throws IOException
	{
		records.add(copy(data, offset, length));
		write();
		return records.size();
	}

	public void setRecord(int recordId, byte[] data, int offset, int length) throws IOException
	{
		records.set(recordId - 1, copy(data, offset, length));
		write();
	}

	public void closeRecordStore()
	{
	}

	private static byte[] copy(byte[] data, int offset, int length)
	{
		byte[] record = new byte[length];
		System.arraycopy(data, offset, record, 0, length);
		return record;
	}

	private void write() throws IOException
	{
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		try
		{
			out.writeInt(records.size());
			for (byte[] record : records)
			{
				out.writeInt(record.length);
				out.write(record);
			}
		}
		finally
		{
			out.close();
		}
	}
}
