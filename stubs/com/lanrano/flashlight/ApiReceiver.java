package com.lanrano.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanrano.tfclient.config.TFConfig;
import com.lanrano.tfclient.config.TFConfigLight;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the separate flashlight app (package com.lanrano.flashlight), another program on the
 * device: only its API receiver, which answers the broadcast protocol TFClient speaks. It takes
 * action com.lanrano.flashlight.API (guarded by com.lanrano.flashlight.CONTROL_LIGHT), keeps the
 * state of the light and replies to the caller's TFReceiver, named by the caller's package ("p"),
 * with the intended package in "ip":
 * - "load_c": t=2, the request id "rid" and a TFConfig in "lcfg" (strobe as hasStrobe says);
 * - "start" / "stop": the LED on / off, reply t=1, la=1 (with lb, tm) / la=2;
 * - "strobe": runs the states in "st_d" (four ints each, read as duration in ms, LED on (1) or
 *   off, screen colour (0 = none), timeout), once or repeated ("rep"); a state with a colour
 *   makes it a screen light (la=4 with the reference name "tf_load"), else an LED strobe (la=3);
 *   "exit" stops it (la=2).
 * Other actions are not answered.
 */
public class ApiReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.lanrano.flashlight.API";
	public static final String PERMISSION = "com.lanrano.flashlight.CONTROL_LIGHT";

	/** Whether this device's flash can strobe; reported in the config reply. */
	public boolean hasStrobe = true;
	/** The light: LED on, strobe running, screen light shown and its colour now. */
	public boolean ledOn, strobing, screenLight;
	public int screenColor, brightness;
	/** The commands received, in order ("start", "strobe", "strobe exit", ...). */
	public final List<String> commands = new ArrayList<String>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private ArrayList<Integer> states;
	private boolean repeat;
	private int step;

	private final Runnable nextState = new Runnable() {
		@Override
		public void run() {
			if(step * 4 >= states.size()) {
				if(!repeat) { lightOff(); return; }
				step = 0;
			}
			int duration = states.get(step * 4);
			ledOn = states.get(step * 4 + 1) == 1;
			screenColor = states.get(step * 4 + 2);
			step++;
			if(duration > 0) handler.postDelayed(this, duration);
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		String caller = intent.getStringExtra("p");
		String act = intent.getStringExtra("act");
		if(!ACTION.equals(intent.getAction()) || caller == null || act == null) return;
		boolean exit = intent.getBooleanExtra("exit", false);
		commands.add(exit ? act + " exit" : act);

		Intent reply = new Intent().setClassName(caller, "com.lanrano.tfclient.TFReceiver")
				.putExtra("ip", caller).putExtra("t", 1);
		if("load_c".equals(act)) {
			reply.putExtra("t", 2).putExtra("rid", intent.getIntExtra("rid", 0))
					.putExtra("lcfg", (android.os.Parcelable) new TFConfig(true, hasStrobe, false, 1, false, null,
							new ArrayList<TFConfigLight>()));
		} else if("start".equals(act)) {
			lightOff();
			ledOn = true;
			brightness = intent.getIntExtra("brightness", 3);
			reply.putExtra("la", 1).putExtra("lb", brightness).putExtra("tm", intent.getIntExtra("tout", 0));
		} else if("stop".equals(act) || ("strobe".equals(act) && exit)) {
			lightOff();
			reply.putExtra("la", 2);
		} else if("strobe".equals(act)) {
			lightOff();
			states = intent.getIntegerArrayListExtra("st_d");
			repeat = intent.getBooleanExtra("rep", false);
			for(int i = 2; i < states.size(); i += 4)
				if(states.get(i) != 0) screenLight = true;
			strobing = !screenLight;
			nextState.run();
			if(screenLight) reply.putExtra("la", 4).putExtra("rn", intent.getStringExtra("tf_load"));
			else reply.putExtra("la", 3).putExtra("lb", 3).putExtra("tm", intent.getIntExtra("tout", 0));
		} else return;
		context.sendBroadcast(reply);
	}

	private void lightOff() {
		handler.removeCallbacks(nextState);
		ledOn = strobing = screenLight = false;
		screenColor = 0;
		step = 0;
	}
}
