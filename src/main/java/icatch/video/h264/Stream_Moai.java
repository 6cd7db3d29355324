/*
 * Receives a camera stream over an authenticated HTTP multipart response on a worker thread and
 * writes each part's picture into the client's rotating frame slots. The constructor creates the
 * thread; its body picks the H.264 or JPEG path from the client type and turns every exception
 * into a CLIENT_CONNECT_FAILED message. A socket error raised after m_run is cleared is only
 * logged. Each path connects, sends a GET, requires status 200, then loops: split the current
 * part, move the unread bytes to the front of a 1 MB buffer, read the next part and send a
 * periodic robot ack. The two parsers share m_videoFrameCount and m_first_I_coming, and lock each
 * BMPImage slot while writing it.
 */
package icatch.video.h264;

import android.util.Log;

import icatch.video.h264.exception.ConnectFailedException;
import icatch.video.h264.exception.HTTPException;
import icatch.video.h264.exception.HTTPUnauthorizedException;
import icatch.video.h264.exception.StreamParseException;
import icatch.video.h264.exception.UnknowStreamTypeException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Stream_Moai extends StreamThread {
	private static final String LOGTAG = "__Stream_Moai__";
	/**
	 * Milliseconds between robot acks: 60000 ms is one minute, compared against
	 * System.currentTimeMillis() in testAck.
	 */
	private long ACK_PERIOD = 60000;
	
	Stream_Moai(Client c) {
		super(c);
		
		// The thread object is created here with m_run set to true.
		newThread();
	}
	
	public void newThread(){
		m_run = true;
		m_thread = new Thread(){
			@Override 
			public void run() {
				try {
					// The type is compared with string resource ids; a type of 0 is also handled
					// as JPEG.
					if(m_client.type() == R.string.button_type_h264)
						startReceiveStream();
					else if(m_client.type() == R.string.button_type_jpge || m_client.type() == 0)
						startReceiveJPEG();
					else
						throw new UnknowStreamTypeException();
				} catch (UnknownHostException e) {
					m_client.getMainActivity().sendMessage(Msg.CLIENT_CONNECT_FAILED, R.string.exception_unknown_host);
				} catch (ConnectException e) {
					m_client.getMainActivity().sendMessage(Msg.CLIENT_CONNECT_FAILED, R.string.exception_connection_refused);
				} catch (SocketTimeoutException e) {
					// SocketTimeoutException must be caught before IOException, and
					// UnknownHostException and ConnectException above both, because all are
					// IOException subclasses. A failure seen after m_run went false is treated as
					// a requested stop, not an error.
					if(!m_run){
						Log.i(LOGTAG, "__SocketTimeoutException: stop socket normally by Event");
					}else
						m_client.getMainActivity().sendMessage(Msg.CLIENT_CONNECT_FAILED, R.string.exception_socket_timeout);
				} catch (IOException e) {
					if(!m_run)
						Log.i(LOGTAG, "__IOException: stop socket normally by Event");
					else
						m_client.getMainActivity().sendMessage(Msg.CLIENT_CONNECT_FAILED, R.string.exception_io);
				} catch (ConnectFailedException e) {
					m_client.getMainActivity().sendMessage(Msg.CLIENT_CONNECT_FAILED, R.string.exception_connect_failed );
				} catch (HTTPUnauthorizedException e) {
					Log.i(LOGTAG, "HTTPUnauthorizedException" + e.getMessage());
					m_client.getMainActivity().sendMessage(Msg.CLIENT_CONNECT_FAILED, R.string.exception_http_401_unauthorized);
				} catch (UnknowStreamTypeException e) {
					Log.i(LOGTAG, "UnknowStreamTypeException: " + e.getMessage());
					m_client.getMainActivity().sendMessage(Msg.CLIENT_CONNECT_FAILED, R.string.exception_receive_stream, 1);
				} catch (HTTPException e) {
					Log.i(LOGTAG, "HTTPException: " + e.getMessage());
					m_client.getMainActivity().sendMessage(Msg.CLIENT_CONNECT_FAILED, R.string.exception_receive_stream, 1);
					
				} catch (StreamParseException e) {
					Log.i(LOGTAG, "StreamParseException: " + e.getMessage() );
					m_client.getMainActivity().sendMessage(Msg.CLIENT_CONNECT_FAILED, R.string.exception_receive_stream, 1);
				} catch (Exception e) {
					e.printStackTrace();
					Log.i(LOGTAG, "Exception: Unknown Exception");
					m_client.getMainActivity().sendMessage(Msg.CLIENT_CONNECT_FAILED, R.string.exception, 1);
				}
			}
		};		
	}
		
	/**
	 * Builds the H.264 CGI path from channel bitmasks. For example, ch 2 gives a mask of 4 and
	 * "/cgi-bin/net_video.cgi?hq=0&iframe=4&pframe=4&complete=0".
	 */
	public String getURL(int iCH, int pCH, boolean complete){
		String cplt = complete ? Integer.toString(1) : Integer.toString(0);
		return new String("/cgi-bin/net_video.cgi?hq=0&iframe=" + Integer.toString(iCH) + 
				"&pframe=" + Integer.toString(pCH) + "&complete=" + cplt);
	}
	
	/**
	 * Builds the push JPEG path; ch is a channel bitmask.
	 */
	public String getURL(int push, int ch) {
		return new String("/cgi-bin/net_jpeg.cgi?push=1&ch=" + Integer.toString(ch) );
	}
	
	public String getURL(StreamType type, int ch) {
		if(type == StreamType.H264)
			return new String("/cgi-bin/net_video.cgi?hq=0&iframe=" + Integer.toString(ch));
		else if(type == StreamType.JPEG)
			return  new String("");
		
		// Types other than H264 and JPEG get null.
		return null;
	}
	

	/**
	 * frame_size is the length of the current part in inframe. The method skips the part's text
	 * headers up to the first CRLF CRLF, reads the Moai header there, then walks header.num()
	 * frame headers, each followed by frame.size() payload bytes. It returns false on any bounds
	 * or type failure.
	 */
	private boolean SplitH264(int frame_size, ByteBuffer inframe){
		int i;
		int buf_pos = 0;
		int cmp_pos=0;
		byte[] cmp={0x0d, 0x0a, 0x0d, 0x0a};//0d 0a 0d 0a
		// If no CRLF CRLF is found, buf_pos stays 0 and the Moai header is read from the start of
		// the buffer.
		for(i = 0; i < frame_size; i++){
			if(inframe.array()[i] == cmp[cmp_pos]){
				cmp_pos++;
			}else
				cmp_pos = 0;

			if(cmp_pos==cmp.length){
				buf_pos = i+1;
				break;
			}	
		}
		//Moai header
		if(buf_pos + Header_Moai.SIZE > frame_size){
			Log.i(LOGTAG, "Split(): Wrong header size: pos="+Integer.toString(buf_pos) + ", buffer len="+Integer.toString(frame_size) );
			return false;
		}
		// Fields are read at fixed offsets from the header start: count at +28, size at +24, type
		// at +8.
		Header_Moai header = new Header_Moai();
		header.setNum(inframe.array(), buf_pos+28);
		header.setSize(inframe.array(), buf_pos+24);
		header.setType(inframe.array(), buf_pos+8);
		
		buf_pos += Header_Moai.SIZE;
		
		FrameHeader_Moai frame;

		for(i = 0; i < header.num(); i++){
			if(buf_pos + FrameHeader_Moai.SIZE > frame_size){
				Log.i(LOGTAG, "Split(): Wrong frame header position: pos="+Integer.toString(buf_pos) + ", buffer len="+Integer.toString(frame_size) );
				return false;
			}
			frame = new FrameHeader_Moai(inframe.array(), buf_pos);
			buf_pos += FrameHeader_Moai.SIZE;

			// The sums are widened to long so a huge size cannot wrap past the bound. In int
			// arithmetic, buf_pos 100 plus Integer.MAX_VALUE would turn negative and pass the
			// check.
			if(frame.size() < 0 || (long)buf_pos + frame.size() > frame_size
					|| frame.actualSize() < 0 || (long)buf_pos + frame.actualSize() > frame_size){
				Log.i(LOGTAG, "Split(): Wrong frame size: pos="+Integer.toString(buf_pos) + ", buffer len="+Integer.toString(frame_size) );
				return false;
			}
			
			// Types 0 and 1 are video, type 2 is skipped, and any other type abandons the whole
			// part.
			switch(frame.type()){
			case 0:
			case 1:
				try {
					FrameHeaderVideo_Moai video = (FrameHeaderVideo_Moai)frame.Member();
					// Only a type 0 frame on the selected channel sets m_first_I_coming and
					// notifies the activity once. Video frames before it are dropped by the next
					// check.
					if(m_first_I_coming == false && 
							frame.type() == 0 && 
							video.channel() == m_client.ch()){
						m_first_I_coming = true;
						m_client.getMainActivity().sendMessage(Msg.CLIENT_FIRST_I_FRAME);
					}
					
					if(video.channel() == m_client.ch() && m_first_I_coming){
						// The slot cycles through the ring. With a length of 4, frame count 9 goes
						// to slot 1.
						int index = m_videoFrameCount % Client.FRAME_BUFFER_LENGH;
						synchronized (m_client.bmp(index) ){
							decodeVideoFrame(
									video.channel(),
									inframe,
									buf_pos,
									frame.actualSize(),
									m_client.bmp(index)
									);
							// The count advances even when decodeVideoFrame returns -1.
							m_videoFrameCount++;
						}
						if( !m_client.getMainActivity().panel().SURFACE_DESTROYED)
							m_client.getMainActivity().panel().requestFrameRender();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A false return makes receiveStream throw StreamParseException while m_run is
					// still true.
					if(m_client==null)
						m_run=false;

					return false;
				}
				break;
			case 2:
				break;
			default:
				Log.i(LOGTAG, "Unknow stream type="+Integer.toString(frame.type()) );
				return false;
			}

			// The payload is skipped by size(), while the decoder was given actualSize() bytes.
			buf_pos += frame.size();
			if(buf_pos > frame_size){
				Log.i(LOGTAG, "Split(): Wrong stream size: pos="+Integer.toString(buf_pos) + ", buffer len="+Integer.toString(frame_size) );
				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * Runs the H.264 session on the already connected m_socket and returns only once m_run is
	 * false.
	 */
	public void 
	receiveStream()
	throws Exception
	{
		int 
		body_pos = 0;
		int[]
				bodyPos=new int[1],
				bodyLength=new int[1];
		
		String
		path = getURL(
				1<<m_client.ch(), 
				1<<m_client.ch(), 
				false);
		
		m_client.setType(R.string.button_type_h264);
		Log.i(LOGTAG, "url="+path);
		
		HTTP
		http = new HTTP(m_socket, this);
		
		http.Request_Begin("GET", path);
		http.Request_Authentication(m_client.user(), m_client.password() );
		if(http.Request() == false)
			throw new HTTPException ("!http.Request()");
		
		// Single-element arrays serve as out-parameters filled by Response_Receive.
		int[] statusCode = new int[1];
		boolean[] hasConnectionKeepAlive = new boolean[1];
		int[] 
		contentLen = new int[1];
		StringBuffer 
		boundary = new StringBuffer();
		
		statusCode[0]=0;
		hasConnectionKeepAlive[0]=false;
		contentLen[0]=0;
		if(http.Response_Receive(statusCode, hasConnectionKeepAlive, contentLen, boundary) 
				== false)
			throw new HTTPException ("!http.Response_Receive");
		// Any status other than 200 is reported as unauthorized, so the UI shows the 401 message.
		if(statusCode[0] != 200)
			throw new HTTPUnauthorizedException("statusCode="+Integer.toString(statusCode[0]) );
				
		// One buffer holds the current part plus any bytes already read past it.
		ByteBuffer 
		remain = ByteBuffer.allocate(1024*1024);
		
		body_pos=0;
		bodyLength[0]=0;
		// As used below, bodyPos marks where the current part ends and bodyLength how many bytes
		// remain holds. The first call passes false.
		if(http.Response_Multipart(
				false, 
				boundary.toString(), 
				remain.capacity(), 
				body_pos, 
				remain, bodyLength, bodyPos)==false)
			throw new HTTPException ("Response_Multipart error....");

		long ack[] = {System.currentTimeMillis()};	
		while(m_run){
			// Writes a zero byte just after the part, which needs bodyPos to stay below capacity.
			remain.array()[bodyPos[0]]='\0';
			if(SplitH264(bodyPos[0], remain)){
				// Steps past the boundary text and four more bytes. With a 10-character boundary
				// and bodyPos 5000, the next data starts at 5014.
				bodyPos[0]+=boundary.length() + 4;
				// The whole buffer is copied first because source and destination overlap. The
				// leftover bytes are then written from position 0. With bodyLength 8000 and
				// bodyPos 5014, 2986 bytes move to the front and body_pos becomes 2986.
				byte[] tmp=new byte[remain.capacity() ];
				System.arraycopy(remain.array(), 0, tmp, 0, remain.capacity() );
				remain.rewind();
				remain.put(tmp, bodyPos[0], bodyLength[0]-bodyPos[0]);

				body_pos=bodyLength[0]-bodyPos[0];
				bodyLength[0]=0;
				bodyPos[0]=0;
				// The second call passes true and gives body_pos, the count of bytes already at
				// the front of remain.
				if(http.Response_Multipart(
						true, 
						boundary.toString(), 
						remain.capacity(), 
						body_pos, 
						remain, bodyLength, bodyPos)==false)
					throw new HTTPException ("Response_Multipart error....");					
				
				if( m_run )
					testAck(ack, ACK_PERIOD);
			} else {
				// A failed split ends the session with an exception while running, or quietly when
				// a stop was requested.
				if(m_run)
					throw new StreamParseException("Split error");
				else 
					break;
			}
		}
	}
	
	
	/**
	 * Connects once. connect returns a message id, and any id other than success becomes a
	 * ConnectFailedException carrying that id's string.
	 */
	private void startReceiveStream() throws Exception {
		m_socket=new ClientSocket();
		
		int iCnctStateRet=m_socket.connect(m_client.ip(), m_client.port() );
		if(iCnctStateRet!=Msg.CLIENT_CONNECT_SUCCESS)
			throw new ConnectFailedException(
					m_client.getMainActivity().getString(iCnctStateRet)
					);

		receiveStream(); //loop

	}
	

	/**
	 * Skips the part headers, finds the FF D9 end-of-image marker with HTTP.MemoryMemory, and
	 * reads a frame header right after it. It copies the bytes from the end of the headers through
	 * the marker into the next slot. A match position of 0 or less counts as not found.
	 */
	private boolean SplitJPEG(int content_length, ByteBuffer content){
		int i;
		int buf_pos=0, cmp_pos=0;
		byte[] cmp={0x0d, 0x0a, 0x0d, 0x0a};//0d 0a 0d 0a
		for(i=0; i<content_length; i++){
			if(content.array()[i]==cmp[cmp_pos])
				cmp_pos++;
			else
				cmp_pos=0;	

			if(cmp_pos==cmp.length){
				buf_pos = i+1;
				break;
			}	
		}
		//search JPEG end of image marker
		ByteBuffer jpeg_eoi = ByteBuffer.allocate(2);
		jpeg_eoi.put((byte)0xff);
		jpeg_eoi.put((byte)0xd9);
		
		int jpg_header_end_pos = HTTP.MemoryMemory(content, jpeg_eoi);
		if(jpg_header_end_pos<=0)
		{
			Log.i(LOGTAG, "SplitJPEG: not found JPEG EOI");
			return false;
		}

		// Moves past the two marker bytes so the copy includes them. With headers ending at 60 and
		// the marker at 5000, the end is 5002 and len is 4942.
		jpg_header_end_pos += 2;
		// This bound uses the buffer capacity, not content_length.
		if(jpg_header_end_pos + FrameHeader_Moai.SIZE > content.capacity()){
			Log.i(LOGTAG, "SplitJPEG: frame header out-of-bounds");
			return false;
		}
		
		FrameHeader_Moai fmoai = new FrameHeader_Moai(content.array(), jpg_header_end_pos);
		FrameHeaderJPEG_Moai h = (FrameHeaderJPEG_Moai)fmoai.Member();
		if(h==null)
			return false;

		int index = m_videoFrameCount%Client.FRAME_BUFFER_LENGH;
		try{
			BMPImage bmp = m_client.bmp(index);
			synchronized( bmp ){
				// The slot is rewound before the free-space check, so the check sees the space
				// after the reset.
				bmp.resetPos();	
				bmp.setChannel(h.channel() );
				ByteBuffer buf = bmp.bytebuffer();
				int curRemainSpace = buf.capacity() - buf.position();
				int len=jpg_header_end_pos - buf_pos;
				if(len < 0 || len > curRemainSpace){
					Log.i(LOGTAG, "Split: out-of-bounds");
					return false;
				}
						
				buf.put(content.array(), buf_pos, len);
				m_videoFrameCount++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(m_client==null)
				m_run=false;
			return false;
		}
		
		// The first stored JPEG notifies the activity once; later ones only request a render.
		if(m_first_I_coming == false){
			m_first_I_coming = true;
			m_client.getMainActivity().sendMessage(Msg.CLIENT_FIRST_I_FRAME);
		}
		
		if( !m_client.getMainActivity().panel().SURFACE_DESTROYED)
			m_client.getMainActivity().panel().requestFrameRender();
			
		return true;
	}

	public void 
	receiveJPEG()
	throws Exception
	{
		int
		body_pos = 0;
		int[]
		bodyPos=new int[1],
		bodyLength=new int[1];
		
		// one bit per channel, or a group of four channels per turn
		int channel=0;
		// Example: mode 0 with ch 3 gives 8; any other mode with channelTurn 2 gives 0xf0.
		if(m_client.channelMode()==0)
			channel = (1<<m_client.ch() );
		else{
			channel = (0xf<<(4*(m_client.channelTurn()-1) ) );
		}
		String
		path = getURL(1, channel);
		
		HTTP
		http = new HTTP(m_socket, this);
		
		http.Request_Begin("GET", path);
		http.Request_Authentication(m_client.user(), m_client.password() );
		if(http.Request() == false)
			throw new HTTPException ("!http.Request()");
		
		int[] statusCode=new int[1];
		boolean[] hasConnectionKeepAlive=new boolean[1];
		int[] 
		contentLen = new int[1];
		StringBuffer 
		boundary = new StringBuffer();
		
		statusCode[0]=0;
		hasConnectionKeepAlive[0]=false;
		contentLen[0]=0;
		if(http.Response_Receive(statusCode, hasConnectionKeepAlive, contentLen, boundary) 
				== false)
			throw new HTTPException ("!http.Response_Receive");
		
		if(statusCode[0] != 200)
			throw new HTTPUnauthorizedException("statusCode="+Integer.toString(statusCode[0]) );
				
		// Same receive loop as receiveStream, with the same 1 MB carry-over buffer.
		int
		remainSize = 1024*1024;
		ByteBuffer 
		remain = ByteBuffer.allocate(remainSize);
		
		body_pos=0;
		bodyLength[0]=0;
		if(http.Response_Multipart(
				false, 
				boundary.toString(), 
				remainSize, 
				body_pos, 
				remain, bodyLength, bodyPos)==false)
			throw new HTTPException ("Response_Multipart error....");

		long ack[] = {System.currentTimeMillis()};
		while(m_run){
			// Writes a zero byte just after the part, as in receiveStream.
			remain.array()[bodyPos[0]]='\0';
			if(SplitJPEG(bodyPos[0], remain)){
				bodyPos[0] += boundary.length() + 4;//+4: "\r\n\r\n"
				byte[] tmp=new byte[remain.capacity() ];
				System.arraycopy(remain.array(), 0, tmp, 0, remain.capacity() );
				remain.rewind();
				// The whole buffer was copied first because the ranges overlap; the bytes after
				// the skipped boundary now start at position 0.
				remain.put(tmp, bodyPos[0], bodyLength[0] - bodyPos[0]);
				body_pos = bodyLength[0] - bodyPos[0];
				bodyLength[0] = 0;
				bodyPos[0] = 0;
				if(http.Response_Multipart(
						true, 
						boundary.toString(), 
						remain.capacity(), 
						body_pos, 
						remain, bodyLength, bodyPos)==false)
					throw new HTTPException ("Response_Multipart error....=_=");
				
				if( m_run )
					testAck(ack, ACK_PERIOD);
			} else {
				if(m_run)
					throw new StreamParseException("Split error");
				else 
					break;
			}
		}
	}
	
	
	/**
	 * receiveJPEG returns only after m_run is cleared, so this loop then ends; connect and stream
	 * errors propagate to the thread's handlers.
	 */
	private void startReceiveJPEG() throws Exception {
		while(m_run){
			m_socket=new ClientSocket();
			
			int iCnctStateRet=m_socket.connect(m_client.ip(), m_client.port() );
			if(iCnctStateRet!=Msg.CLIENT_CONNECT_SUCCESS)
				throw new ConnectFailedException(
						m_client.getMainActivity().getString(iCnctStateRet)
						);
			
			receiveJPEG(); //loop

		}
	}
	
	
	/**
	 * Sends an ack once at least ack_period has passed, then restarts the timer. Math.abs also
	 * triggers an ack if the clock moved back by that much. With lastAck 0 and now 60000, it acks.
	 */
	private void testAck(long[] lastAck, long ack_period){
		if(Math.abs(lastAck[0] - System.currentTimeMillis()) >= ack_period){
			m_client.robot().ack();
			lastAck[0] = System.currentTimeMillis();
		}	
	}

	
	/**
	 * The buffer is cleared and the decoder writes from offset 54. A negative result means
	 * failure. Otherwise width is in the high 16 bits and height in the low 16: 0x028001E0 gives
	 * 640 by 480.
	 */
	public int decodeVideoFrame(int ch, ByteBuffer inframe, int offset, int len, BMPImage bmp){
		bmp.bytebuffer().clear();
		bmp.bytebuffer().position(54);
		int width_height = m_h264.decodeOneFrame(inframe.array(), offset, len, bmp.bytebuffer() );
		
		if(width_height<0){
			Log.i(LOGTAG, "decodeVideoFrame width and height < 0");
			return -1;
		}else{
			bmp.setChannel(ch);
			int width = (width_height>>16) & 0xffff;
			int height = width_height & 0xffff;
			bmp.setSizeInfo(width, height);

			return width_height;
		}		
	}
	
}
