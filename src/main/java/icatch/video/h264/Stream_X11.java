/*
 * Receives live video from a networked device over a ClientSocket, stores each picture in the
 * client's ring of BMPImage slots, and asks the main activity's panel to render it. A worker
 * thread built by newThread picks one of two paths by client type. The H.264 path sends one HTTP
 * request, then reads packets framed by a sync code, a 64-byte header and a payload, and decodes
 * each into a slot. The JPEG path opens a fresh connection per channel and copies each whole JPEG
 * into a slot. Slots are chosen as m_videoFrameCount modulo Client.FRAME_BUFFER_LENGH and written
 * under the slot's own lock. Failures surface as exceptions that the thread turns into
 * CLIENT_CONNECT_FAILED messages, unless m_run was already cleared.
 */
package icatch.video.h264;

import android.util.Log;

import icatch.video.h264.exception.ChannelUnavailableException;
import icatch.video.h264.exception.ConnectFailedException;
import icatch.video.h264.exception.HTTPException;
import icatch.video.h264.exception.HTTPUnauthorizedException;
import icatch.video.h264.exception.IOTimeoutException;
import icatch.video.h264.exception.StreamParseException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.StringTokenizer;

public class Stream_X11 extends StreamThread
{	
	private static String LOGTAG = "__Stream_X11__";
	
	/**
	 * Longest gap, in milliseconds, allowed between reads that bring data; receiveStream throws
	 * IOTimeoutException once it is exceeded.
	 */
	public static long TIME_PERIOD = 3000;
	
	private H264Decoder m_decoder;	
	private DecodeThread	m_decodeThread;
	/**
	 * Counts frames in the current one-second window of receiveStream; the decode callback in the
	 * constructor also increments it.
	 */
	int frameNum = 0;
	private String m_request;
	
	/**
	 * Builds the worker thread without starting it, plus a decode caller whose onDecode works on
	 * frames already stored in the client's slots.
	 */
	Stream_X11(Client client)
	{
		super(client);
		newThread();
		m_index = 0;
		m_decoder = new H264Decoder();	
		
		m_caller = new H264DecodeCaller(client, m_decoder)
		{
			@Override
			protected void onDecode()
			{
				Log.i(LOGTAG,"onDecode");
				// Nothing is done while the caller has decoded as many frames as the client
				// reports for the stream; otherwise the slot at decodeIndex is decoded.
				if(decodedCount()>=Stream_X11.this.m_client.streamVideoFrameCount())
				{
					Log.i(LOGTAG,"decodedCount="+Integer.toString(decodedCount())+" >= streamVideoFrameCount="+Integer.toString(Stream_X11.this.m_client.streamVideoFrameCount()));					
				}
				else
				{
					BMPImage target = Stream_X11.this.m_client.bmp(decodeIndex());
					// Holding the slot's lock keeps the receive thread from overwriting it
					// mid-decode. The index and counts move on only after a positive result, so a
					// failed slot is tried again on the next call; with a ring of 4, index 3 wraps
					// to 0.
					synchronized(target)
					{
						if(Stream_X11.this.decodeVideoFrame(this.getDecoder(), target)>0)
						{
							Log.i(LOGTAG,"onDecode, index="+Integer.toString(decodeIndex()));
							setDecodeIndex((decodeIndex()+1)%Client.FRAME_BUFFER_LENGH);
							decodedCountAddOne();
							Stream_X11.this.frameNum++;
							target.setDecodedDone(true);							
						}
						else
						{							
							Log.i(LOGTAG,"decode=_=, index="+Integer.toString(decodeIndex()));	
						}					
					}
				}
			}
		}; 
	}
	
	@Override
	public void destroy()
	{
		Log.i(LOGTAG,"Stream_X11 destroy");
		m_decoder.destroy();
	}
	
	@Override
	public void newThread()
	{
		Log.i(LOGTAG,"newThread");
		
		// Set before the thread exists, so every read loop inside it runs until something clears
		// m_run.
		m_run = true;
				
		m_thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{	
					if (0 < m_client.channelTurn())
						m_client.getMainActivity().panel().setFirst(false);
					else
						m_client.getMainActivity().panel().setFirst(true);

					// Type 0 and the JPEG button type take the per-picture JPEG path; every other
					// type takes the H.264 stream path.
					if(m_client.type()==R.string.button_type_jpge || m_client.type()==0 )
						startReceiveJPEG();
					else
						startReceiveStream();													
				}
				catch (UnknownHostException e)
				{
					m_client.getMainActivity().sendMessage(Msg.CLIENT_CONNECT_FAILED,R.string.exception_unknown_host);
				}
				catch (ConnectException e)
				{
					m_client.getMainActivity().sendMessage(Msg.CLIENT_CONNECT_FAILED,R.string.exception_connection_refused);
				} 
				catch (SocketTimeoutException e)
				{
					// With m_run already false the timeout comes from a requested stop, so it is
					// only logged; otherwise the user gets a failure message.
					if (m_run == false)
					{//here, stop socket normally by Event
						Log.i(LOGTAG,"__SocketTimeoutException: stop socket normally by Event");
					}
					else
					{//here, stop socket abnormally by ERROR
						m_client.getMainActivity().sendMessage(Msg.CLIENT_CONNECT_FAILED,R.string.exception_socket_timeout);
					}
				}				
				catch (IOException e)
				{
				
					if (m_run == false)
					{//here, stop socket normally by Event
						Log.i(LOGTAG,"IOException: stop socket normally by Event");
					}
					else
					{
						//here, stop socket abnormally by ERROR
						m_client.getMainActivity().sendMessage(Msg.CLIENT_CONNECT_FAILED,R.string.exception_io);
					}
					
				}
				catch (ConnectFailedException e)
				{
					m_client.getMainActivity().sendMessage(Msg.CLIENT_CONNECT_FAILED,R.string.exception_connect_failed);
				} 	
				catch (HTTPUnauthorizedException e)
				{
					m_client.getMainActivity().sendMessage(Msg.CLIENT_CONNECT_FAILED,R.string.exception_http_401_unauthorized);
				} 
				catch (ChannelUnavailableException e)
				{
					Log.i(LOGTAG,"ChannelUnavailableException: "+e.getMessage());
					m_client.getMainActivity().sendMessage(
							Msg.CLIENT_CONNECT_FAILED,
							R.string.exception_channel_unavailable,1);
				}
				catch (IOTimeoutException e)
				{
					Log.i(LOGTAG,"IOTimeoutException: "+e.getMessage());
					m_client.getMainActivity().sendMessage(
							Msg.CLIENT_CONNECT_FAILED,
							R.string.exception_receive_stream, 1);
				}
				catch(Exception e)
				{
					// Catches whatever the handlers above miss. Like the socket cases it only logs
					// when m_run was cleared; otherwise it prints the trace and reports a generic
					// failure.
					if (m_run == false)
					{//here, stop socket normally by Event
						Log.i(LOGTAG,"Exception: stop socket normally by Event");
					}
					else
					{
						//here, stop socket abnormally by ERROR 
						e.printStackTrace();
						m_client.getMainActivity().sendMessage(Msg.CLIENT_CONNECT_FAILED,R.string.exception, 1);
					}
				}
			}
		};
		m_thread.setPriority(Thread.MIN_PRIORITY);
	}
	
	/**
	 * Builds the H.264 request. chbits is a bit mask with one bit per channel, so channel 3 gives
	 * 1<<3 = 8. The header block ends with the empty line HTTP requires.
	 */
	public void setHTTPRequest(String auth)
	{
		m_request = new String(
			"GET /cgi-bin/net_video.cgi?chbits="+Integer.toString(1 << m_client.ch())+
				" HTTP/1.1\r\n"+
			"Authorization: Basic "+auth+"\r\n"+
			"Accept: */*\r\n"+
			"Accept-Language: UTF-8\r\n"+
			"\r\n");
	}
	
	/**
	 * Same request shape for one JPEG from channel ch; startReceiveJPEG sends one per channel per
	 * round.
	 */
	public void setHTTPRequest(String auth, int ch)
	{
		m_request = new String(
			"GET /cgi-bin/net_jpeg.cgi?ch="+Integer.toString(ch)+
				" HTTP/1.1\r\n"+
			"Authorization: Basic "+auth+"\r\n"+
			"Accept: */*\r\n"+
			"Accept-Language: UTF-8\r\n"+
			"\r\n");
	}
	
	/**
	 * Path with push=1 for the multipart JPEG stream read by receiveJPEG().
	 */
	public String getURL(int ch)
	{
		return new String("/cgi-bin/net_jpeg.cgi?push=1&ch="+Integer.toString(ch));
	}
	
	/**
	 * Reads the response header one byte at a time so that no body byte is consumed; the body
	 * stays in the socket for the next reader. A negative read is treated as a timeout. When the
	 * blank line arrives it returns the status code, or R.string.exception when the status line
	 * has no second token. It returns EXCEPTION_THREAD_RUN_FALSE when m_run is cleared first.
	 */
	public int receiveHTTPHeader()throws Exception
	{
		byte[] header = new byte[1024];
		int numBytesRead;
		int headerLength = 0;
		int state = 0;
		
		while(m_run == true)
		{
			numBytesRead = m_socket.recv(header, headerLength, 1);
			
			if (0 > numBytesRead)
				throw new SocketTimeoutException();
			else if (1 != numBytesRead)
			{		
				Log.i(LOGTAG,"__receviceHTTPHeader: numBytesRead error");
				continue;
			}
		
			// look for the blank line (CR LF CR LF) that ends the header
			switch(state)
			{
			// state counts how many bytes of CR LF CR LF have matched in a row; a status line
			// followed by CR LF CR LF walks the state 1, 2, 3, 4.
			case 0: if(header[headerLength]==0x0D) state++; else state=0; break;
			case 1: if(header[headerLength]==0x0A) state++; else state=0; break;
			case 2: if(header[headerLength]==0x0D) state++; else state=0; break;
			case 3:	if(header[headerLength]==0x0A) state++; else state=0; break;
			default: state = 0; break;
			}
			
			headerLength++;
			
			if(state == 4)
			{
				String head = new String(header);
				// The status is the second space-separated token, so "HTTP/1.1 200 OK" yields 200.
				// A non-numeric token makes parseInt throw NumberFormatException.
				StringTokenizer token = new StringTokenizer(head, " ");
				
				if(token.hasMoreTokens()==true)
				{
					token.nextToken();
					if(token.hasMoreTokens()==false)
					{
						Log.i(LOGTAG,head);
						return R.string.exception;
					}
					else
					{
						int statusCode = Integer.parseInt(token.nextToken());
						
						switch(statusCode)
						{
						case 200:	return 200;
						
						case 401:	return 401;
						
						default: return statusCode;
						}
					}
				}
				else
					return R.string.exception;
			}
		}
		return Msg.EXCEPTION_THREAD_RUN_FALSE;
	}
	
	public void startReceiveStream() throws Exception
	{
		m_socket = new ClientSocket();
		// The connect result is used only to choose whether to log.
		if (Msg.CLIENT_CONNECT_SUCCESS == m_socket.connect(m_client.ip(), m_client.port()))
		{
			Log.i(LOGTAG, "socket is connected");
		}

		setHTTPRequest(m_client.auth());
		m_socket.send(m_request);		
		
		int result = receiveHTTPHeader();
		// Only 200 starts reading packets. Any other value, including the resource id or the stop
		// code from receiveHTTPHeader, ends in ConnectFailedException.
		switch(result )
		{
			case 200:receiveStream();break;			
			case 401:throw new HTTPUnauthorizedException();									
			default	:	throw new ConnectFailedException(); 						
		}
	}
	
	/**
	 * Each pass reads one packet: the 4-byte sync code, a 64-byte header, and a payload of the
	 * size the header gives. Every read loop accepts partial and negative reads, but throws
	 * IOTimeoutException when no data has arrived for more than TIME_PERIOD.
	 */
	public void receiveStream()	throws Exception
	{
		byte[]	sync = new byte[4];
		Frame	frame;
		int		numBytesRead;
		int		position;
		int		length;
		long	lastRXTick;
		long sum = 0;
		long now = System.currentTimeMillis();
		
		while(m_run == true)
		{
			lastRXTick = System.currentTimeMillis();	
			//--------------------------------------------------------------------------------------------
			//Analysis Sync Code
	        position = 0;
			length = 4;
			int eofnum     = 0;
			while(m_run == true)
			{
				numBytesRead = m_socket.recv(sync, position, length);
				
				if(numBytesRead == length)
				{	
					if(sync[0] == (byte)0xE4 && sync[1] == (byte)0xF6 && sync[2] == (byte)0x4E && sync[3] == (byte)0x03)	
					{
						break;
					}
					// slide one byte on, so that a stream out of step finds the sync code again
					System.arraycopy(sync, 1, sync, 0, 3);
					// Example: reading AA E4 F6 4E misses, so E4 F6 4E is kept and the next read
					// fetches only the byte at index 3.
					position = 3;
					length = 1;
					lastRXTick = System.currentTimeMillis();
				}
				else if (0 > numBytesRead)
				{
					// A negative count means no data yet, and only the time since the last data
					// decides a timeout; Math.abs makes a backward clock step count as elapsed
					// time too.
					long tick = System.currentTimeMillis()-lastRXTick;
					if(Math.abs(tick)>TIME_PERIOD)
					{
						throw new IOTimeoutException();
					}
				}
				else if(numBytesRead==1 && sync[0]==0)//stream end 
				{	
					// A one-byte read with sync[0] zero counts toward end of stream; the second
					// such read ends the channel with ChannelUnavailableException.
					eofnum++;
					if(eofnum>1)
					{//stream is end
						throw new ChannelUnavailableException();
					}
				}
				else
				{				
					// keep only the non-zero bytes of a partial sync read
					for (int i = position, end = position+numBytesRead ; i < end ; i++)
					{
						Log.i(LOGTAG,"sync["+Integer.toString(i)+"]= "+new Byte(sync[i]).intValue());
						if(sync[i] != (byte)0x0)
						{
							// Compacts in place. For a 2-byte read of 00 E4 at position 0, only E4
							// is kept, position becomes 1 and length drops from 4 to 3, so the
							// next recv asks only for the missing bytes.
							sync[position++] = sync[i];
							length--;
						}
					}
					lastRXTick = System.currentTimeMillis();
					Log.i(LOGTAG,"needBytesRead="+Integer.toString(length));
				}
			}
			
			//--------------------------------------------------------------------------------------------
			//Receive frame header
			frame = new Frame();
			position = 0;
			length = 64;
			
			// headerPos tracks how much of the 64-byte header has arrived; each short read
			// advances it and asks only for the rest.
			frame.resetHeaderPos();
			lastRXTick = System.currentTimeMillis();
			numBytesRead = m_socket.recv(frame.header(), position, length);
			while(m_run == true && numBytesRead != length)
			{
				if (0 > numBytesRead)
				{
					long tick = System.currentTimeMillis()-lastRXTick;
					if(Math.abs(tick)>TIME_PERIOD)
					{
						throw new IOTimeoutException();
					}
				}
				else
				{				
					lastRXTick = System.currentTimeMillis();
				}
				
				// Math.max keeps a negative read from moving the position backwards.
				frame.setHeaderPos(frame.headerPos()+Math.max(numBytesRead, 0));
				if(frame.headerPos()==64)
				{
					break;
				}
				length = 64-frame.headerPos();
				numBytesRead = m_socket.recv(frame.header(), frame.headerPos(), length);
			}
			frame.setCH();
			frame.setSize();
			frame.setType();
			// A size outside 0 to image().length would overrun the frame's image array, so the
			// stream is treated as broken.
			if(frame.size() < 0 || frame.size() > frame.image().length)
			{
				throw new StreamParseException("frame size="+Integer.toString(frame.size()));
			}
			
			//--------------------------------------------------------------------------------------------
			//Receive frame image
			length = frame.size();
			
			frame.resetImagePos();
			lastRXTick = System.currentTimeMillis();
			// Same partial-read scheme for the payload, tracked by imagePos until it reaches
			// frame.size().
			numBytesRead = m_socket.recv(frame.image(), frame.imagePos(), length);
			
			while(m_run == true && numBytesRead != length)
			{
				if (0 > numBytesRead)
				{
					long tick = System.currentTimeMillis()-lastRXTick;
					if(Math.abs(tick)>TIME_PERIOD)
					{
						throw new IOTimeoutException();
					}
				}
				else
				{
					lastRXTick = System.currentTimeMillis();
				} 
										
				frame.setImagePos(frame.imagePos()+Math.max(numBytesRead, 0));
				if(frame.imagePos()==frame.size())
				{	
					break;
				}
				length = frame.size()-frame.imagePos();
				numBytesRead = m_socket.recv(frame.image(), frame.imagePos(), length);
			}	
			//--------------------------------------------------------------------------------------------
			//Decode the picture frame
			if(frame.type()==Frame.HEADER_TYPE_I || frame.type()==Frame.HEADER_TYPE_P)
			{
				if(m_first_I_coming == false && frame.type()==Frame.HEADER_TYPE_I && frame.ch()==m_client.ch())
				{
					m_first_I_coming = true;
					m_client.getMainActivity().handler().sendEmptyMessage(Msg.CLIENT_FIRST_I_FRAME);
				}
				if(m_run == false)
					break;	

				if(frame.ch()==m_client.ch()&&m_first_I_coming==true)
				{
					// Slot choice by frame count: with a ring of 4, count 9 goes to slot 1.
					// m_index records the newest slot, and the caller's decoded count is raised
					// here because this path decodes on the receive thread.
					int index = m_videoFrameCount%Client.FRAME_BUFFER_LENGH;
					BMPImage bmp = m_client.bmp(index);		
					synchronized(bmp)
					{							
						decodeVideoFrame(frame, bmp);
						
						m_index = index;
						m_videoFrameCount++;
						m_caller.decodedCountAddOne();
						frameNum ++;
					}				
					// The byte tally covers the sync code, the 64-byte header and the payload; it
					// and frameNum restart each second.
					sum += frame.size()+64+4;
					long seconds =(long)(Math.abs(now-System.currentTimeMillis())/1000.0);
					
					if(seconds >= 1)
					{
						frameNum = 0;
						sum = 0;
						now = System.currentTimeMillis();
					}
					// A render is requested only while the panel's surface exists.
					if(!m_client.getMainActivity().panel().SURFACE_DESTROYED)
						m_client.getMainActivity().panel().requestFrameRender();
				}
			}		
		}	
	}
	
	/**
	 * Reconnects after each return of receiveJPEG() as long as m_run holds; a failed connect
	 * throws with the text of the returned resource id.
	 */
	public void startReceiveJPEG2() throws Exception
	{
		Log.i(LOGTAG, "__startReceiveJPEG2_");
		
		while(m_run == true)
		{
			m_socket = new ClientSocket();
			int ret = m_socket.connect(m_client.ip(), m_client.port());
			if(ret!=Msg.CLIENT_CONNECT_SUCCESS)
			{
				throw new ConnectFailedException(m_client.getMainActivity().getString(ret));
			}
		
			receiveJPEG();
		}
	}
	
	/**
	 * Streams JPEGs over one connection as an HTTP multipart push. It sends a GET to getURL and
	 * requires status 200. It then has Response_Multipart fill a 1 MiB buffer again and again and
	 * hands each part to SplitJPEG. The one-element arrays carry values back out of the HTTP
	 * calls.
	 */
	public void receiveJPEG()throws Exception
	{
		while(m_run == true)
		{
			String url = getURL(m_client.ch());
			HTTP http = new HTTP(m_socket, this);
			
			http.Request_Begin("GET", url);
			http.Request_Authentication(m_client.user(), m_client.password());
			if(http.Request()==false)
			{
				throw new HTTPException("!http.Request()");
			}
			int 		buffer_offset=0;
			int 		buffer_position_return[] = new int[1];			
			int 		buffer_position_start[] = new int[1];			
			boolean 	bConnectionKeepAlive[] = new boolean[1]; 
			int 	 	iContentLength[] = new int[1];
			StringBuffer	boundary = new StringBuffer();		
			
			{//HTTP Response Header
				int				statusCode[] = new int[1]; 
				
				statusCode[0]					= 0;
				bConnectionKeepAlive[0] 		= false;
				iContentLength[0]				= 0;
				if(http.Response_Receive(statusCode, bConnectionKeepAlive, iContentLength, boundary)==false)
				{
					throw new HTTPException("!http.Response_Receive");
				}
				// Any status other than 200 is reported as unauthorized.
				if(statusCode[0]!=200)
				{
					throw new HTTPUnauthorizedException("statusCode="+Integer.toString(statusCode[0]));
				}
			}/*-------------------------------------------------------------------------------------------------------------------------*/
			{//HTTP Response Body
				{
					ByteBuffer	buffer = ByteBuffer.allocate(1048576);				
					if(http.Response_Multipart(false, 
											boundary.toString(), 
											buffer.capacity(),
											buffer_offset, 
										    buffer, 
										    buffer_position_start, 
										    buffer_position_return)==false)
					{
						throw new HTTPException("Response_Multipart error....");
					}					
					while(m_run == true)
					{
						buffer.array()[buffer_position_return[0]] = 0x00;
						if(SplitJPEG(buffer_position_return[0], buffer)==true)
						{
							// move the bytes after the boundary to the front of the buffer
							buffer_position_return[0] = buffer_position_return[0]+boundary.length()+4;
							byte[] local_array = buffer.array();
							buffer.rewind();
							// Example: with a return position of 5000, a 20-character boundary and
							// a start position of 5100, bytes 5024 to 5099 move to the front.
							// buffer_offset becomes 76, where the next Response_Multipart call
							// continues.
							buffer.put(local_array, buffer_position_return[0], buffer_position_start[0]-buffer_position_return[0]);		
							buffer_offset = buffer_position_start[0]-buffer_position_return[0];
							buffer_position_start[0] = 0;
							buffer_position_return[0] = 0;
							if(http.Response_Multipart(true, 
												    boundary.toString(), 
												    buffer.capacity(), 
												    buffer_offset, 
												    buffer, 
												    buffer_position_start, 
												    buffer_position_return)==false)
							{
								throw new HTTPException("Response_Multipart error....=_=");
							}
						}
						else
						{
							throw new StreamParseException("Split error");
						}						
					} 
				}
			}/*-------------------------------------------------------------------------------------------------------------------------*/
		}
	}
	
	/**
	 * Finds where the part's body starts, just past the first CR LF CR LF before position. Finds
	 * where the JPEG ends, two bytes past the FF D9 that HTTP.MemoryMemory locates, then copies
	 * that span into the next slot. Returns false when the marker is not found above offset 0 or
	 * the image does not fit the slot; receiveJPEG() then throws StreamParseException.
	 */
	private boolean SplitJPEG(int position, ByteBuffer buffer)
	{
		int     start_position;
		int     start_position_state;
		
		start_position = 0;
		start_position_state = 0;
		for(int i = 0; i < position; i++)
		{			
			byte[] mark 	= {0x0D, 0x0A, 0x0D, 0x0A};
			if(buffer.array()[i]==mark[start_position_state])
			{
				start_position_state++;
			}
			else
			{
				start_position_state = 0;
			}
			
			if(start_position_state==mark.length)
			{
				// Without the blank line start_position stays 0, and the copy begins at the
				// buffer's start.
				start_position = i+1;
				break;
			}						
		}
		
		ByteBuffer	EOI = ByteBuffer.allocate(2);
		EOI.put((byte)0xFF);
		EOI.put((byte)0xD9);
		
		int end_position = HTTP.MemoryMemory(buffer, EOI);

		if(end_position <= 0)
		{
			Log.i(LOGTAG, "SplitJPEG: not found JPEG EOI");
			return false;
		}
		else
		{
			end_position = end_position+2;
			int index = m_videoFrameCount%Client.FRAME_BUFFER_LENGH;
			BMPImage bmp = m_client.bmp(index);
			synchronized(bmp)
			{			
				bmp.resetPos();
				bmp.setChannel(m_client.ch());
				ByteBuffer bytebuffer = bmp.bytebuffer();
				int pos  = bytebuffer.position();
				// The room left after resetPos; a larger image is refused rather than written past
				// the slot's capacity.
				int len =	bytebuffer.capacity()-pos;
				int len2 = end_position-start_position;			
				if(len2 > len)
				{
					Log.i(LOGTAG, "Split: out-of-bounds");
					return false;
				}
				bytebuffer.put(buffer.array(), start_position, len2);
				// The count advances only after a successful copy, so the next picture goes to the
				// next slot.
				m_videoFrameCount++;
			}
			if(m_first_I_coming == false)
			{
				// The flag is shared with the H.264 path, so the first JPEG also sends
				// CLIENT_FIRST_I_FRAME.
				m_first_I_coming = true;
				m_client.getMainActivity().sendMessage(Msg.CLIENT_FIRST_I_FRAME);				
			}
			
			if(m_client.getMainActivity().panel().SURFACE_DESTROYED == false)
			{
				m_client.getMainActivity().panel().requestFrameRender();
			}
		}
		return true;
	}
	
	/**
	 * Polls pictures one request at a time. In mode 0 it fetches the client's channel on every
	 * round, reading ch() again so channel changes take effect. Otherwise it fetches four
	 * consecutive channels from (turn-1)*4, so turn 2 gives channels 4 to 7; channels at or beyond
	 * getChannelCount() are skipped.
	 */
	public void startReceiveJPEG() throws Exception
	{
		Log.i(LOGTAG, "__startReceiveJPEG__");
		long startTime;
		int mode;
		int start_ch;
		int num;
		int turn;
		
		//START
		synchronized(m_client)
		{
		    // Turn and mode are read under the client's lock so that the pair is consistent.
		    turn = m_client.channelTurn();
			mode = m_client.channelMode();								
		}
		if(mode==0/*單路*/)
		{
			start_ch 	= m_client.ch();	
			num 		= 1;					
		}
		else/*四路*/
		{
			start_ch 	= (turn-1)*4;
			num 		= 4;
		}
		//START
		while(m_run == true)
		{
			// Start of the round; four-channel rounds are padded below to at least one second by
			// sleeping in 10 ms steps.
			startTime = System.currentTimeMillis();
			if(mode==0/*單路*/)
			{
				start_ch 	= m_client.ch();				
			}
			
			for(int i = 0; i < num; i++)
			{
				int ch = start_ch+i;
				if(ch<m_client.getMainActivity().getChannelCount())
				{
					//MODE:單路/四路
					setHTTPRequest(m_client.auth(), ch);

					// One connection per picture, closed after the JPEG is read; the slot's lock
					// is held for the whole receive.
					m_socket = new ClientSocket();
					m_socket.connect(m_client.ip(), m_client.port());				
					m_socket.send(m_request);

					int statusCode = receiveHTTPHeader();
					switch(statusCode)
					{		
					case 200:	
						{
							int index = m_videoFrameCount%Client.FRAME_BUFFER_LENGH;
							BMPImage bmp = m_client.bmp(index);

							synchronized(bmp)
							{					
								bmp.resetPos();
								bmp.setChannel(ch);
								receiveJPEG(bmp.bytebuffer());
								m_videoFrameCount++;
							}
							m_socket.close();

							break;
						}

					case 401:	
						throw new HTTPUnauthorizedException();	

					default	:						
						{
							throw new Exception("receiveHTTPHeader status code="+Integer.toString(statusCode));			
						}
					}					
				}
			}
			//MODE:四路
			if(mode==1/*四路*/)
			{
				//DELAY
				while(
						System.currentTimeMillis()-startTime<=1000//1sec
					 )
				{
					Thread.sleep(10);
				}
				//DELAY
			}
		}
	}
	
	/**
	 * Reads into the buffer's array from its current position until the last two bytes received
	 * are FF D9 or the buffer is full, then sets the buffer's position to the image's end.
	 */
	public void receiveJPEG(ByteBuffer image)throws Exception
	{
		int 		position = image.position();
		int		length = image.capacity()-position;
		int		numBytesRead;
			
		while(m_run == true)
		{
			numBytesRead = m_socket.recv(image.array(), position, length);

			// Here a negative read ends the picture at once as a timeout, unlike receiveStream,
			// which waits up to TIME_PERIOD.
			if (0 > numBytesRead)
			{
				throw new IOTimeoutException();
			}
			else if(numBytesRead>0)
			{
				length=length-numBytesRead;
				position=position+numBytesRead;
			}
			// stop at the JPEG end-of-image marker
			if(image.array()[position-2]==(byte)0xFF&&image.array()[position-1]==(byte)0xD9)
				break;
			if(length == 0)
				throw new StreamParseException("JPEG larger than the buffer");
		}
		
		if(m_first_I_coming == false)
		{
			m_first_I_coming = true;
			m_client.getMainActivity().handler().sendEmptyMessage(Msg.CLIENT_FIRST_I_FRAME);			
		}
		image.position(position);
		
		m_client.getMainActivity().panel().requestFrameRender();
	}

	/**
	 * Decodes bmp.getByte() from offset 54 up to bmp.position() into the slot's own buffer. The
	 * result packs width in the high 16 bits and height in the low 16, so 0x028001E0 gives 640 by
	 * 480; a negative result returns -1.
	 */
	public int decodeVideoFrame(H264Decoder decoder, BMPImage bmp)
	{
		int wxh = decoder.decodeOneFrame(bmp.getByte(), 54, bmp.position()-54, bmp.bytebuffer());
		if (0 > wxh)
		{
			Log.i(LOGTAG,"decodeVideoFrame width and height < 0");
			return -1;
		}
		else
		{
			bmp.setSizeInfo((wxh>>16) & 0xFFFF, wxh & 0xFFFF);
		}
				
		return wxh;		
	}
	
	/**
	 * Variant taking an explicit decoder. It clears the slot buffer and has output start at offset
	 * 54, so bytes 0 to 53 are not written by the decoder.
	 */
	public int decodeVideoFrame(H264Decoder h264, Frame frame, BMPImage bmp)
	{
		if(null==h264)
		{
			Log.i(LOGTAG, "h264 == null");
		}
		if(null==frame)
		{
			Log.i(LOGTAG, "frame == null");
		}
		if(null==bmp)
		{
			Log.i(LOGTAG, "bmp == null");
		}
		
		bmp.bytebuffer().clear();
		bmp.bytebuffer().position(54);
		int wxh = h264.decodeOneFrame(frame.image(), 0, frame.size(), bmp.bytebuffer());
		if (0 > wxh)
		{
			Log.i(LOGTAG,"decodeVideoFrame width and height < 0");
			return -1;
		}
		else
		{
			bmp.setChannel(frame.ch());
			bmp.setSizeInfo((wxh>>16) & 0xFFFF, wxh & 0xFFFF);
		}
		return wxh;
	}
	
	/**
	 * Used by receiveStream: decodes the whole payload with m_h264, tags the slot with the frame's
	 * channel, and returns -1 on a negative result.
	 */
	public int decodeVideoFrame(Frame frame, BMPImage bmp)
	{
		bmp.bytebuffer().clear();
		bmp.bytebuffer().position(54);	
		int wxh = m_h264.decodeOneFrame(frame.image(), 0, frame.size(), bmp.bytebuffer());
		if (0 > wxh)
		{
			Log.i(LOGTAG,"decodeVideoFrame width and height < 0");
			return -1;
		}
		else
		{
			bmp.setChannel(frame.ch());
			bmp.setSizeInfo((wxh>>16) & 0xFFFF, wxh & 0xFFFF);
		}
				
		return wxh;
	}
		
	@Override
	public int decodedFrameCount()
	{
		// Reads the caller's counter while holding the caller's monitor.
		synchronized(m_caller)
		{			
			return m_caller.decodedCount();
		}
	}
	
	@Override
	public int decodedFrameIndex()
	{
		synchronized(m_caller)
		{
			return m_caller.decodeIndex();
		}
	}
	
	@Override
	public void requestStream()
	{
		// Clears m_wait and wakes every thread waiting on this object's monitor.
		synchronized(this)
		{
			this.m_wait = false;
			this.notifyAll();
		}
	}

}
