package com.gallemex.sdk.api;

import android.content.Context;

import com.gallemex.sdk.transactions.Transaction;
import com.gallemex.sdk.transactions.TransactionDataSource;

import java.util.List;

public class TransactionApi {
	public static Transaction getTransaction(String uuid, Context context) {
		// The uuid is quoted and escaped into the clause. Only the first matching row is returned.
		return new TransactionDataSource(context).getFirst("uuid = '" + escape(uuid) + "'");
	}

	/**
	 * Gets all Transactions from local storage.
	 *
	 * @param context the Android context.
	 * @return A list of all Hover Transaction objects in local storage.
	 */
	public static List<Transaction> getAllTransactions(Context context) {
		// A null clause applies no filter, so every stored transaction is returned.
		return getTransactions(null, context);
	}

	/**
	 * The clause is passed on as raw SQL, so the caller must quote and escape any values in it.
	 */
	public static List<Transaction> getTransactions(String where, Context context) {
		return new TransactionDataSource(context).getAll(where);
	}

	/**
	 * Gets all Transactions for a particular action from local storage.
	 *
	 * @param actionId the action id.
	 * @param context the Android context.
	 * @return A list of all Hover Transaction objects for this action in local storage.
	 */
	public static List<Transaction> getActionTransactions(String actionId, Context context) {
		return new TransactionDataSource(context).getAll("action_id = '" + escape(actionId) + "'");
	}

	/**
	 * Gets all Transactions that match a particular parser from local storage.
	 *
	 * @param parserId the parser id.
	 * @param context the Android context.
	 * @return A list of Hover Transaction objects that match this parser in local storage.
	 */
	public static List<Transaction> getParserTransactions(int parserId, Context context) {
		return new TransactionDataSource(context).getAll("replace(replace(matched_parsers, '[', ','), ']', ',') LIKE '%," + parserId + ",%'");
	}

	// Doubles single quotes so a value cannot break out of its SQL string literal
	private static String escape(String value) {
		// For example, it's becomes it''s. A null value stays null.
		return value == null ? null : value.replace("'", "''");
	}
}
