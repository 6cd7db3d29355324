/*
 * Static helpers that post a message to a Handler, setting what and both int arguments, only arg1,
 * or neither through sendEmptyMessage.
 */
package icatch.video.h264;

import android.os.Handler;
import android.os.Message;

public class MessageFactory
{	
	public static void sendMessage(Handler hander, int what, int arg1, int arg2)
	{
		Message message = new Message();
		message.what = what;
		message.arg1 = arg1;
		message.arg2 = arg2;
	 	
		hander.sendMessage(message);
	}

	public static void sendMessage(Handler hander, int what, int arg1)
	{
		Message message = new Message();
		message.what = what;
		message.arg1 = arg1;
		
		hander.sendMessage(message);
	}
	
	public static void sendMessage(Handler hander, int what)
	{
		hander.sendEmptyMessage(what);	
	}
}
