package com.gallemex.sdk.requests;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.gallemex.sdk.R;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.SdkUtils;
import com.gallemex.sdk.utils.TimeoutTimer;

/**
 * Launches the intent for the current step, moving on to the next step's intent
 * whenever a launch fails.
 *
 */
final class LaunchSettingsActivity extends AbstractCountdown {
	final Context context;
	/** The SIM slot whose toolkit is launched. */
	private final int mode;
	static String packageName;
	private static String settingsPackage;
	private static String fallbackPackage;

	/**
	 * Constructor
	 * @param m: Mode
	 * @param c: Context
	 */
	LaunchSettingsActivity(int m, Context c) {
		mode = m;
		context = c;
	}

	/**
	 * Launches the intent for the current step.
	 * Moves through the sequence of intents built by the buildStepIntent() function, below.
	 * @throws ActivityNotFoundException when the steps run out
	 */
	public final void launch() throws ActivityNotFoundException {
		decodeString(0, 11, '\0').intern();
		decodeString(11, 22, '\u4064').intern();
		try {
			if (retryCount == 0)
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							startIntent(context.getPackageManager().getLaunchIntentForPackage(packageName));
						} catch (NullPointerException e) {
							incrementRetries();
						}
					}
				}, 2000L);
			else if (retryCount == 1)
				startIntent(buildManufacturerIntent(mode));
			else if (retryCount == 2)
				startIntent(buildManufacturerIntent(0));
			else if (retryCount <= 14) {
				if (retryCount > 8) startIntent(buildStepIntent(retryCount - 9, 0));
				else if (retryCount > 2)	startIntent(buildStepIntent(retryCount - 3, mode));
			} else throw new ActivityNotFoundException(decodeString(33, 16, '\ucd8e').intern());
		} catch (SecurityException | ActivityNotFoundException | NullPointerException e) {
			decodeString(0, 11, '\0').intern();
			decodeString(49, 21, '\0').intern();
			if (retryCount <= 12) {
				incrementRetries();
			} else
				throw new ActivityNotFoundException(e.getMessage());
		}
	}

	/**
	 * Depending on manufacturer, builds the intent using a different intent scheme
	 * @param m: Mode
	 * @return Intent to be launched
	 */
	private Intent buildManufacturerIntent(int m) {
		if (SdkUtils.containsLiteral(Build.MANUFACTURER.toLowerCase(), decodeString(70, 7, '\0').intern()))
			return buildSettingsIntent(m);
		else if (SdkUtils.containsLiteral(Build.MANUFACTURER.toLowerCase(), decodeString(77, 6, '\u965c').intern()))
			return buildPackageIntent();
		else if (SdkUtils.containsLiteral(Build.MANUFACTURER.toLowerCase(), decodeString(83, 3, '\0').intern()) || SdkUtils.containsLiteral(Build.MANUFACTURER.toLowerCase(), decodeString(86, 4, '\0').intern()))
			return buildComponentIntent(m);
		else if (!SdkUtils.containsLiteral(Build.MANUFACTURER.toLowerCase(), decodeString(90, 5, '\0').intern())) {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
				return buildLaunchIntent(m);
			else return buildLaunchIntentWithExtra(m);
		} else
			return buildDefaultIntent();
	}

	/**
	 * Builds the intent for the given place in the launch sequence
	 * @param step: Which place in the launch sequence
	 * @param mode: Mode passed on to the intent builders
	 * @return Intent to be launched
	 */
	private Intent buildStepIntent(int step, int mode) {
		switch (step) {
			case 0: return buildSettingsIntent(mode);
			case 1: return buildPackageIntent();
			case 2: return buildComponentIntent(mode);
			case 3: return buildDefaultIntent();
			case 4: return buildLaunchIntentWithExtra(mode);
			default: return buildLaunchIntent(mode);
		}
	}

	/**
	 * Before launching intent, adds a category, a default action if it has none, and flags.
	 *
	 * @param intent: Completely prepared intent
	 */
	private void startIntent(Intent intent) throws ActivityNotFoundException {
		intent.addCategory(decodeString(95, 32, '\0').intern());
		if (intent.getAction() == null)
			intent.setAction(decodeString(127, 26, '\0').intern());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startTimer();
		context.startActivity(intent);
	}

	/**
	 * Intent for a component of one of two packages, chosen by mode and SDK level
	 * @param m: Mode
	 * @return Intent to be launched
	 */
	private static Intent buildSettingsIntent(int m) {
		decodeString(0, 11, '\0').intern();
		decodeString(153, 20, '\u32fd').intern();
		String s = packageName;
		if (m == 2 || (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && m == 1)) s = fallbackPackage;
		Intent i = new Intent(decodeString(127, 26, '\0').intern());
		ComponentName c = new ComponentName(s, s + decodeString(173, 1, '\0').intern() + decodeString(174, 19, '\u336e').intern());
		i.setComponent(c);
		return i;
	}

	/**
	 * Launch intent from the package manager, with its component chosen by mode.
	 * @param m: Mode
	 * @return Intent to be launched
	 */
	private Intent buildLaunchIntent(int m) {
		decodeString(0, 11, '\0').intern();
		decodeString(193, 15, '\u822a').intern();
		Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (i.getAction() != null)
			i.setAction(decodeString(127, 26, '\0').intern());
		ComponentName c = new ComponentName(packageName, packageName + decodeString(173, 1, '\0').intern() + decodeString(174, 19, '\u336e').intern() + (m == 0 ? "" : decodeString(208, 2, '\0').intern()));
		i.setComponent(c);
		return i;
	}

	/**
	 * Sets the component names for an intent built from the package manager's default launch intent
	 * @param m: Mode
	 * @return Intent to be launched
	 */
	private Intent buildLaunchIntentWithExtra(int m) {
		decodeString(0, 11, '\0').intern();
		decodeString(210, 17, '\uc350').intern();
		Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (i.getAction() != null)
			i.setAction(decodeString(127, 26, '\0').intern());
		ComponentName c = new ComponentName(packageName, packageName + decodeString(173, 1, '\0').intern() + decodeString(174, 19, '\u336e').intern() + (m == 0 ? "" : decodeString(227, 1, '\u1a1a').intern()));
		i.setComponent(c);
		return i;
	}

	/**
	 * Intent for a component of the package, chosen by mode
	 * @param m: 0 selects one component, anything else the other
	 * @return Intent to be launched
	 */
	private static Intent buildComponentIntent(int m) {
		decodeString(0, 11, '\0').intern();
		decodeString(228, 16, '\0').intern();
		Intent i = new Intent(decodeString(127, 26, '\0').intern());
		ComponentName c = new ComponentName(packageName, packageName + (m == 0 ? decodeString(244, 20, '\u0e62').intern() : decodeString(264, 23, '\u1ac0').intern()));
		i.setComponent(c);
		return i;
	}

	/**
	 * Component within the app at settingsPackage
	 * @return Intent for launching a component of the app at settingsPackage
	 */
	private static Intent buildPackageIntent() {
		decodeString(0, 11, '\0').intern();
		decodeString(287, 19, '\0').intern();
		Intent i = new Intent(decodeString(127, 26, '\0').intern());
		ComponentName c = new ComponentName(settingsPackage, settingsPackage + decodeString(306, 14, '\uad36').intern());
		i.setComponent(c);
		return i;
	}

	/**
	 * Intent for a fixed component
	 *
	 * @return Intent to be launched
	 */
	private static Intent buildDefaultIntent() {
		decodeString(0, 11, '\0').intern();
		decodeString(320, 19, '\0').intern();
		Intent i = new Intent(decodeString(127, 26, '\0').intern());
		i.setComponent(new ComponentName(decodeString(339, 17, '\0').intern(), decodeString(356, 34, '\uca4b').intern()));
		return i;
	}


	@Override
	protected final void incrementRetries() {
		super.incrementRetries();
		try {
			launch();
		} catch (ActivityNotFoundException e2) {
			TimeoutTimer.getInstance().startTimer(3000, context.getString(R.string.hsdk_return_no_stk_err), context);
			ErrorTracker.getInstance(context).sendEvent(context.getString(R.string.hsdk_analytics_session), context.getString(R.string.hsdk_analytics_stk_launch_error), decodeString(390, 9, '\0').intern() + mode, 0, true);
		}
	}
	// Sequentially decodes this class's extracted strings.
	static int sequence = 1;
	static int savedSequence = 0;
	private static char[] encodedChars;
	private static long xorKey;

	private static String decodeString(int start, int length, char key) {
		int tempInt = sequence + 9;
		savedSequence = tempInt % 128;
		int result = tempInt % 2;
		char[] output = new char[length];
		int index = 0;

		while (index < length) {
			output[index] = (char) (encodedChars[start + index] ^ index * xorKey ^ key);
			index++;
			int nextSeq = sequence + 15;
			savedSequence = nextSeq % 128;
			int nextResult = nextSeq % 2;
		}

		return new String(output);
	}

	static {
		// Initialize the character array and XOR key
		initEncodedChars();
		packageName = decodeString(399, 15, '\u1445').intern();
		settingsPackage = decodeString(414, 23, '\0').intern();
		fallbackPackage = decodeString(437, 16, '\0').intern();
		int tempSeq = sequence + 41;
		savedSequence = tempSeq % 128;
		if (tempSeq % 2 != 0) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	static void initEncodedChars() {
		encodedChars = new char[] {
		};
		xorKey = -1935020816408168581L;
	}
}
