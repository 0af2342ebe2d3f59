/*
 * Persists SIM card records in the hsdk_sims table and reads them back as SimInfo objects. insert
 * writes one row per SimInfo, and clearSlot later sets slot_idx to -1 on every row with a given
 * ICCID. getAll, getBySlot and findByMcc read rows back through fromCursor, and findByMcc skips
 * the rows that clearSlot has marked. Every method calls openDatabase before it touches db.
 */
package com.gallemex.sdk.sims;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.gallemex.sdk.R;
import com.gallemex.sdk.utils.ErrorTracker;

import java.util.ArrayList;
import java.util.List;

import unnamed.DatabaseAccess;

public final class SimInfoDao extends DatabaseAccess
{
	/**
	 * Projection for every query; fromCursor looks up each column by name, so each column it reads
	 * must be listed here.
	 */
	private final String[] columns = SimColumns.COLUMNS;
	
	public SimInfoDao( Context c )
	{
		super( c );
	}
	
	/**
	 * Returns the value of SQLiteDatabase.insert, which is the new row id, or -1 if the insert
	 * fails.
	 */
	final long insert( SimInfo simInfo )
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put( "slot_idx", Integer.valueOf( simInfo.slotIdx ) );
		initialValues.put( "sub_id", Integer.valueOf( simInfo.subscriptionId ) );
		initialValues.put( "imei", simInfo.imei );
		initialValues.put( "state", Integer.valueOf( simInfo.state ) );
		initialValues.put( "imsi", simInfo.imsi );
		initialValues.put( "mcc", simInfo.mcc );
		initialValues.put( "mnc", simInfo.mnc );
		// ICCIDs are stored normalized so that clearSlot, which normalizes before matching, finds
		// this row.
		initialValues.put( "iccid", SimInfo.normalizeIccid( simInfo.iccid ) );
		initialValues.put( "operator", simInfo.operator );
		initialValues.put( "operator_name", simInfo.operatorName );
		initialValues.put( "country_iso", simInfo.countryIso );
		// Booleans are stored as 1 or 0; fromCursor treats only 1 as roaming.
		initialValues.put( "is_roaming", Integer.valueOf( simInfo.isRoaming ? 1 : 0 ) );
		initialValues.put( "network_code", simInfo.networkCode );
		initialValues.put( "network_name", simInfo.networkName );
		initialValues.put( "network_country", simInfo.networkCountry );
		initialValues.put( "network_type", Integer.valueOf( simInfo.networkType ) );
		openDatabase();
		return this.db.insert( "hsdk_sims", null, initialValues );
	}
	
	/**
	 * Any exception is reported and the rows read so far are returned, so a failure yields an
	 * empty or partial list rather than a throw.
	 */
	public final List<SimInfo> getAll()
	{
		List<SimInfo> simInfo = new ArrayList<SimInfo>();
		try
		{
			openDatabase();
			Cursor cursor = this.db.query( "hsdk_sims", this.columns, null, null, null, null, null );
			cursor.moveToFirst();
			while( !cursor.isAfterLast() )
			{
				SimInfo si = fromCursor( cursor );
				simInfo.add( si );
				cursor.moveToNext();
			}
			cursor.close();
		}
		catch( Exception e )
		{
			ErrorTracker.reportException(context, e);
		}
		return simInfo;
	}
	
	/**
	 * Returns the first row whose slot_idx matches, or null if there is none; cleared SIMs would
	 * match only for slot -1.
	 */
	public final SimInfo getBySlot( int slotIdx )
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "slot_idx = " );
		sb.append( String.valueOf( slotIdx) );

		SimInfo simInfo = null;
		openDatabase();
		Cursor cursor = this.db.query( "hsdk_sims", this.columns, sb.toString(), null, null, null, null );
		cursor.moveToFirst();
		if( !cursor.isAfterLast() )
			simInfo = fromCursor( cursor );
		else
			context.getString( R.string.hsdk_log_didnt_load_cursor );
		cursor.close();
		return simInfo;
	}
	
	public final List<SimInfo> findByMcc( String mcc, String operatorHint )
	{
		List<SimInfo> found = new ArrayList<SimInfo>();
		
		openDatabase();
		// Only SIMs still assigned to a slot
		Cursor cursor = this.db.query( "hsdk_sims", this.columns, "mcc = ? AND slot_idx != -1",
				new String[] { String.valueOf( mcc ) }, null, null, null );
		cursor.moveToFirst();
		while( !cursor.isAfterLast() )
		{
			SimInfo si = fromCursor( cursor );
			
			// The operator filter runs in Java after the query, so all slotted SIMs with this MCC
			// are loaded before it is applied.
			if( si.matchesOperator( operatorHint ) )
				found.add( si );
		
			cursor.moveToNext();
		}
		cursor.close();
		
		return found;
	}
	
	// Marks the SIM with this ICCID as no longer present in any slot
	final void clearSlot( SimInfo simInfo )
	{
		ContentValues values = new ContentValues();
		values.put( "slot_idx", Integer.valueOf( -1 ) );
		String iccid = SimInfo.normalizeIccid( simInfo.iccid );
		openDatabase();
		// Updates every row with this ICCID, so duplicates from repeated inserts are all cleared
		// at once.
		this.db.update( "hsdk_sims", values, "iccid = ?", new String[] { String.valueOf( iccid ) } );
	}
	
	private static SimInfo fromCursor( Cursor cursor )
	{
		SimInfo simInfo = new SimInfo();
		simInfo.slotIdx = cursor.getInt( cursor.getColumnIndex( "slot_idx" ) );
		simInfo.subscriptionId = cursor.getInt( cursor.getColumnIndex( "sub_id" ) );
		simInfo.imei = cursor.getString( cursor.getColumnIndex( "imei" ) );
		simInfo.state = cursor.getInt( cursor.getColumnIndex( "state" ) );
		simInfo.imsi = cursor.getString( cursor.getColumnIndex( "imsi" ) );
		simInfo.mcc = cursor.getString( cursor.getColumnIndex( "mcc" ) );
		simInfo.mnc = cursor.getString( cursor.getColumnIndex( "mnc" ) );
		simInfo.iccid = cursor.getString( cursor.getColumnIndex( "iccid" ) );
		simInfo.operator = cursor.getString( cursor.getColumnIndex( "operator" ) );
		simInfo.operatorName = cursor.getString( cursor.getColumnIndex( "operator_name" ) );
		simInfo.countryIso = cursor.getString( cursor.getColumnIndex( "country_iso" ) );
		// Any stored value other than 1, including 0, reads as not roaming.
		simInfo.isRoaming = ( cursor.getInt( cursor.getColumnIndex( "is_roaming" ) ) == 1 );
		simInfo.networkCode = cursor.getString( cursor.getColumnIndex( "network_code" ) );
		simInfo.networkName = cursor.getString( cursor.getColumnIndex( "network_name" ) );
		simInfo.networkCountry = cursor.getString( cursor.getColumnIndex( "network_country" ) );
		simInfo.networkType = cursor.getInt( cursor.getColumnIndex( "network_type" ) );
		return simInfo;
	}
}
