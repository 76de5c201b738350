/*
 * Keeps the reached level and a ten-entry high-score table in two record stores. Each save deletes
 * its store and rebuilds it, so the records get consecutive IDs from 1 and the loaders can fetch
 * them with a counter. Each load opens its store, creating it empty if it is absent, and
 * overwrites the fields in memory; those fields keep their defaults when nothing is stored. Every
 * exception is printed and otherwise ignored.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

class SaveManager {
	
	RecordStore rs = null;
	public String[] names = { "bbmf", "bbmf", "bbmf", "bbmf", "bbmf", "bbmf", "bbmf", "bbmf", "bbmf", "bbmf" };
	/**
	 * The default table is ordered highest first and is used until loadScores reads a saved one;
	 * entry j of names belongs to entry j of scores.
	 */
	public int[] scores = { 30000, 20000, 15000, 10000, 8000, 6000, 4000, 3000, 2000, 1000 };
	public int level = 0;
		
	public SaveManager()
	{	
	}

	public void deleteLevelStore(){
		
		// A missing store throws here and the exception is only printed, so the first save still
		// goes ahead.
		try{
			RecordStore.deleteRecordStore("SabrinaDBLevel");
		}catch(Exception e){
			System.out.println(e.toString());
		}
		System.gc();
	}
	
	public void saveLevel()
	{
		try{
			deleteLevelStore();
			rs = RecordStore.openRecordStore("SabrinaDBLevel", true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// The level record is just this value, stored as a 4-byte big-endian int.
			dos.writeInt(level);
			byte[] record = baos.toByteArray();
			rs.addRecord(record, 0, record.length);
			baos.close();
			dos.close();
			baos = null;
			dos = null;
			rs.closeRecordStore();	
			rs = null;
			System.gc();
		}catch(Exception e){
			System.out.println(e.toString());
		}
	}
	
	public void loadLevel()
	{
		byte[] b = null;
		try {
			rs = RecordStore.openRecordStore("SabrinaDBLevel", true);
			int i = rs.getNumRecords();
			// If there are several records, the last one read sets level.
			for(int j = 0; j < i; j++)
			{			
				b = rs.getRecord( j + 1 );

				ByteArrayInputStream bais = new ByteArrayInputStream( b );
				DataInputStream dis = new DataInputStream( bais );

				level = dis.readInt();
				bais.close();
				dis.close();
				dis = null;
				bais = null;
			}
			rs.closeRecordStore();
			b = null;
			rs = null;
			System.gc();
				
		}catch(Exception e){
			System.out.println(e.toString());
		}
	}

	
	public void deleteScoreStore(){
		
		try{
			RecordStore.deleteRecordStore("SabrinaDB");
		}catch(Exception e){
			System.out.println(e.toString());
		}
		System.gc();
	}
	
	public void saveScores()
	{
		try{
			deleteScoreStore();
			rs = RecordStore.openRecordStore("SabrinaDB", true);
			for( int j = 0; j < scores.length; j++ )
			{		
				// Put the value you want to save in the outputstream:
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// Each score record is a 4-byte int followed by a length-prefixed UTF string, so a
				// four-letter ASCII name gives a 10-byte record.
				dos.writeInt(scores[j]);
				dos.writeUTF( names[j] );
				// Now get the outputstream as a byte array and pass it to record store:
				byte[] record = baos.toByteArray();
				rs.addRecord(record, 0, record.length);
				baos.close();
				dos.close();
				baos = null;
				dos = null;
				record = null;
			}
			rs.closeRecordStore();	
			rs = null;
			System.gc();
		}catch(Exception e){
			System.out.println(e.toString());
		}

	}
	
	public void loadScores()
	{
		int i, j;
		byte[] b = null;
		try {
			rs = RecordStore.openRecordStore("SabrinaDB", true);
			i = rs.getNumRecords();

			for(j = 0; j < i; j++)
			{			
				b = rs.getRecord( j + 1 );

				ByteArrayInputStream bais = new ByteArrayInputStream( b );
				DataInputStream dis = new DataInputStream( bais );

				// Records are copied in by position: record j+1 goes into entry j.
				scores[ j ] = dis.readInt();
				names[ j ] = dis.readUTF();
				bais.close();
				dis.close();
				dis = null;
				bais = null;
			}
			rs.closeRecordStore();
			b = null;
			rs = null;
			System.gc();
				
		}catch(Exception e){
			System.out.println(e.toString());
		}
	}
}
