package valrarix._engine30;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

/**
 * A task that periodically checks the charging levels of the device. It uses the default receiver
 * posts a {@link Runnable} to get delayed callbacks after the set interval.
 * 
 * <pre>
 * It posts a {@link Runnable} with a delay of the BatteryCheckInterval. Its {@link Runnable} will be
 * executed on the default main looper unless the user specifies a {@link Handler} during
 * construction.
 * 
 * The user must manager the starting and stopping of the task, but must initiate it with pauses
 * and resumes as needed.
 * 
 * In simulation mode, fake changes to the BatteryCheckListener are returned.
 * </pre>
 */
public class BatteryCheckTask implements Runnable
{
	/** Interface used to get information from this task. */
	public interface BatteryCheckListener
	{
		void onBatteryChanged(float chargePercentage, boolean isCharging);
	}
	
	public static final long BATTERY_CHECK_DEFAULT_INTERVAL_MS		= 5000L;
	public static final long BATTERY_CHECK_INTERVAL_SIMULATION_MS 	= 500L;
	/**
	 * Fraction of full charge gained or lost per second in simulation, so a full drain takes 20
	 * seconds.
	 */
	private static final float CHARGE_RATE 							= 0.05f;
	
	private final Context context;
	private final Handler handler;
	private final BatteryReceiver batteryReceiver					= new BatteryReceiver();
	private BatteryCheckListener batteryCheckListener				= null;
	private boolean checking 										= false;
	private boolean enabled 										= true;
	private boolean simulationMode 									= false;
	private long batteryCheckIntervalMS 							= BATTERY_CHECK_DEFAULT_INTERVAL_MS; 
	
	// For simulating changes
	private boolean charging										= false;
	private float lastChargePercentage 								= 1.0f;
	private long lastCheckMS 										= 0L;
	
	/**
	 * Constructor. The runnable will be posted to the main loop. Use this constructor in most cases.
	 */
	public BatteryCheckTask(Context context)
	{
		this(context, null);
	}
	
	/**
	 * Constructor. The runnable will be posted to the specified handler. Use carefully if not sure
	 * what you're doing.
	 * 
	 * @param context
	 * @param handler
	 */
	public BatteryCheckTask(Context context, Handler handler)
	{
		// When no handler is given, the task runs on the main looper.
		this.context = context;
		if (handler != null)
			this.handler = handler;
		else
			this.handler = new Handler(this.context.getMainLooper());
	}
	
	public synchronized void startChecking()
	{
		if (!checking)
		{
			// Start by doing a run
			handler.post(this);

			// Register for power and low battery events
			IntentFilter lowBatteryFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
			lowBatteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			lowBatteryFilter.addAction(Intent.ACTION_BATTERY_LOW);
			lowBatteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);
			// These broadcasts only trigger an early check; the level itself is read in run.
			context.registerReceiver(batteryReceiver, lowBatteryFilter);
			
			checking = true;
		}
	}
	
	public synchronized void stopChecking()
	{
		// The checking flag keeps register and unregister paired, so calling start or stop twice
		// is harmless. Stopping waits for a running check, which then does not post itself again.
		if (checking)
		{
			// Unregister from power and low battery events
			context.unregisterReceiver(batteryReceiver);
			handler.removeCallbacks(this);
			checking = false;
		}
	}
	
	public synchronized void setBatteryCheckListener(BatteryCheckListener batteryCheckListener)
	{
		this.batteryCheckListener = batteryCheckListener;
	}
	
	public synchronized void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public synchronized void setBatteryCheckIntervalMS(long batteryCheckIntervalMS)
	{
		// Zero restores the default interval. Negative values are kept as given.
		if (batteryCheckIntervalMS != 0)
			this.batteryCheckIntervalMS = batteryCheckIntervalMS;
		else
			this.batteryCheckIntervalMS = BATTERY_CHECK_DEFAULT_INTERVAL_MS;
	}
	
	/**
	 * Set to simulation mode. Moots the battery timing, uses a guaranteed delay of 500ms
	 * for generating fake changes to the BatteryCheckListener callback.
	 */
	public synchronized void setSimulationMode(boolean simulationMode)
	{
		this.simulationMode = simulationMode;
	}
	
	/**
	 * Run a battery check and posts the task back to the delay. If checking is disabled,
	 * avoid checking but post the task back.
	 */
	@Override
	public synchronized void run()
	{
		// When disabled, the task still reposts itself, so enabling again takes effect on the next
		// tick.
		if (enabled)
		{
			// Do a battery check if we're not simulating some values
			if (!simulationMode)
			{
				// A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
				// registering anything.
				Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				
			    // Calculate the battery level as a percentage value
			    float percentage = 0.0f;
			    // A missing level or a scale of zero reports 0 instead of dividing by zero. For
			    // example, level 50 with scale 100 gives 0.5.
			    if ((level > -1) && (scale > 0))
			    	percentage = (float)level / scale;
			    
			    // Notify the listener
			    if (batteryCheckListener != null)
			    	batteryCheckListener.onBatteryChanged(percentage,
			    			status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
			}
			
			// Simulate battery changes if we're in simulation mode
			else
			{
				long currentTimeMS = System.currentTimeMillis();
				
				// On the first simulated tick the delta is zero, so the charge starts unchanged at
				// 1.0.
				if (lastCheckMS == 0)
					lastCheckMS = currentTimeMS;
				
				// With a 500 ms tick, deltaS is 0.5, so the charge moves by 0.025 each tick.
				float deltaS = (currentTimeMS - lastCheckMS) / 1000.0f;
				
				// If charging, let's charge!
				if (charging)
				{
					// Charge at CHARGE_RATE per second
					lastChargePercentage += (CHARGE_RATE * deltaS);
					
					if (lastChargePercentage >= 1)
					{
						lastChargePercentage = 1;
						charging = false;
					}
				}

				// Otherwise, we run on battery power
				else
				{
					// Drain at CHARGE_RATE per second
					lastChargePercentage -= (CHARGE_RATE * deltaS);
					
					// However, we recharge once at the 0% mark
					if (lastChargePercentage <= 0)
					{
						lastChargePercentage = 0;
						charging = true;
					}
				}
				
				// If we have a listener, call it
				if (batteryCheckListener != null)
			    	batteryCheckListener.onBatteryChanged(lastChargePercentage, charging || lastChargePercentage == 1.0f);
				
				// Update our last timestamp
				lastCheckMS = currentTimeMS;
			}
		}
		
		// Post another call to this Runnable, unless checking was stopped meanwhile
		if (checking)
			handler.postDelayed(this, simulationMode ? BATTERY_CHECK_INTERVAL_SIMULATION_MS : batteryCheckIntervalMS);
	}
	
	/**
	 * Receive broadcasts from the OS about power and low battery, then post the battery check
	 * to the handler. 
	 */
	private class BatteryReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The pending delayed run is removed first, so a broadcast reschedules the cycle
			// instead of adding a second one.
			handler.removeCallbacks(BatteryCheckTask.this);
			handler.post(BatteryCheckTask.this);
		}
	}
}
