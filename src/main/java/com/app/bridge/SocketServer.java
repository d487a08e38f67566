/*
 * Exchanges framed messages over TCP, either as a server that accepts many connections or as a
 * client holding one outbound connection. Each connection is wrapped in a ClientConnection, whose
 * own reader thread rebuilds whole messages and hands them to the OnMessagesListener. Each frame
 * starts with a 20-byte header: a type byte (1 string, 2 file, 3 bytes), a digit count, the
 * decimal digits of the payload length in reverse order, and a marker at bytes 16-19. File frames
 * add a name-length byte and the name. Received files are written to saveDir under the MD5 of
 * their content. setListener must be called before any complete message arrives, since the reader
 * calls the listener directly.
 */
package com.app.bridge;

import com.iapp.interfaces.OnMessagesListener;
import com.luckycat.utils.u620;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocketServer {
	/**
	 * A copy-on-write list lets the send loops iterate while the accept thread adds clients and
	 * reader threads remove them.
	 */
	private List<ClientConnection> clients = new CopyOnWriteArrayList<ClientConnection>();
	private OnMessagesListener listener;
	private ServerSocket serverSocket = null;
	/**
	 * Only the accept loop reads this flag. close2 clears it so that connections accepted during
	 * shutdown are closed at once.
	 */
	public boolean running = true;
	/**
	 * Zero means no read timeout is set on client sockets.
	 */
	private int timeout = 0;
	private String saveDir = null;
	public boolean overwrite = false;
	
	/**
	 * The counter is incremented before each accepted client is created, so the first one gets id
	 * 1001.
	 */
	private int clientCounter = 1000;
	
	/**
	 * If the ServerSocket cannot be created, the constructor returns early with serverSocket still
	 * null and no accept thread running.
	 */
	public SocketServer(int port,String directory, int serverSoTimeout,int timeout, boolean overwrite) {
		super();
		
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		// A nonzero accept timeout makes accept throw SocketTimeoutException from time to time.
		// That is an IOException, so it is logged and the loop simply accepts again.
		if(serverSoTimeout != 0){
			try {
				serverSocket.setSoTimeout(serverSoTimeout);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		
		this.timeout = timeout;
		this.saveDir = directory;
		this.overwrite = overwrite;
		
		Thread listen_t = new Thread() {
			@Override
			public void run()
			{
				// The loop ends only once the server socket is closed. close2 closes it, and the
				// accept call then throws before the condition is checked again.
				while(!serverSocket.isClosed()){
					try {
						Socket s = serverSocket.accept();
						
						//connections accepted while not running are closed
						if(running){
							
							if(timeout != 0)
								s.setSoTimeout(timeout);
							
							clientCounter++;
							clients.add( new ClientConnection( s, clientCounter ) );
						}
						else
							s.close();
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		
		listen_t.setName(u620.֏("C0596AF4DEC31E08")+
				listen_t.getId());
		
		listen_t.start();
	}
	
	
	/*
	 * Build a File message. If the same file already exists, overwrite it
	 * or not, depending on the 'overwrite' flag
	 */
	private String buildFileMessage(byte[] data, String filename){
		String path = "";
		
		// Naming the file by the MD5 of its content means identical payloads map to the same path.
		// An existing file is rewritten only when overwrite is set.
		String md5 = CommonUtils.toMd5Hex(data);
		path = saveDir + u620.֏("EE5BAA698F3D9ED8")+md5+
				u620.֏("6DF7C75EF79175FE");
		
		File f = new File(path);
		
		if(overwrite || !f.exists()){
			FileUtils.writeBytes( path, data );
		}
		
		//path,filename,md5,size
		return
			    u620.֏("2DFC5F10FCB26E28BC19B5918A1F91FB9794AB7B4636F4C5")+path+u620.֏("66AEBC4BB6C7E828")+filename+
			    u620.֏("EC3E06153502001F")+md5+
			    u620.֏("9FE40C1F6402D2B1")+data.length+
				u620.֏("83E1634D9603B3FD");
			    
	}
	
	
	/**
	 * Builds the 20-byte header; bytes not written stay zero. For length 305 the result is
	 * header[1]=3, header[2]=5, header[3]=0, header[4]=3. Callers pass array lengths, which have
	 * at most 10 digits, so the digits end before the marker.
	 */
	private byte[] buildHeader(int type, long length){
		byte[] header = new byte[20];
		header[0] = (byte)type;//type
		
		char[] chars = String.valueOf(length).toCharArray();

		header[1] = (byte)chars.length;//count
		int h = 2;
		
		//list the digits of the size in the header, in inverse order
		for(int i = chars.length -1; i >= 0; i--){
			header[h] = (byte)Integer.parseInt(String.valueOf(chars[i]));//char-byte
			h++;
		}
		
		//header marker at 16-19
		int last = 16;
		header[last++] = 116;//t
		header[last++] = 93;//]
		header[last++] = 123;//{
		header[last++] = 111;//o
		
		return header;
	}
	
	
	/*
	 * This header is used when sending messages of type 2 (file)
	 * allowing send the filename too
	 */
	private byte[] buildHeaderWithName( long length, String filename){
		
		// Uses the same layout as buildHeader with type 2, then byte 20 holds the name's byte
		// length and the name follows from byte 21. The reader treats byte 20 as unsigned, so
		// names up to 255 bytes read back intact.
		int skipLen = 20 + 1;
		byte[] name = filename.getBytes();
		int filenameSize = name.length;
		
		byte[] header = new byte[skipLen + filenameSize];//20 header bytes, 1 for the filename length, then the filename
		header[0] = (byte)2;//type
		
		char[] chars = String.valueOf(length).toCharArray();

		header[1] = (byte)chars.length;//count
		int h = 2;
		
		for(int i = chars.length -1; i >= 0; i--){
			header[h] = (byte)Integer.parseInt(String.valueOf(chars[i]));//char-byte
			h++;
		}
		
		//header marker at 16-19
		int last = 16;
		header[last++] = 116;//t
		header[last++] = 93;//]
		header[last++] = 123;//{
		header[last++] = 111;//o
		header[last++] = (byte)filenameSize;
		
		int dest = skipLen;
		for(byte b : name){
			header[dest++] = b;
		}
		
		return header;
	}
	
	private String bytesToString( byte[] bytes ){
	    return new String( bytes );
	}
	
	/**
	 * Rebuilds the number by reading the digits from index count+1 down to 2. For 305 that reads
	 * 3, 0, 5. The result is -1 for a count outside 1..14 or a byte that is not a digit 0-9.
	 */
	private long parseLength(byte[] b){
		int num_of_char = b[1];
		//the digits are stored at 2-15, before the header marker
		if(num_of_char < 1 || num_of_char > 14)
			return -1;
		StringBuffer sb = new StringBuffer();
		for(int i = num_of_char + 1; i > 1; i--){
			if(b[i] < 0 || b[i] > 9)
				return -1;
			sb.append(b[i]);
		}
		return Long.parseLong(sb.toString());
	}
	
	private boolean isHeader(byte[] header){
		return header[16] == 116 && header[17] == 93 && header[18] == 123 && header[19] == 111;
	}
	
	
	/*
	 * Return the number of connected clients in this server
	 */
	public int clientCount(){
		return clients.size();
	}
	
	/**
	 * Returns null instead of throwing when the index is out of range.
	 */
	public ClientConnection getClient(int index){
		
		if(index >= 0 && index < clients.size())
			return clients.get(index);
		else
			return null;
	}
	
	public void setListener(OnMessagesListener listener){
		this.listener = listener;
	}
	
	/*
	 * Send a file through the socket
	 */
	public void sendFile(File file){
		// The header is built once and reused for every client. A write failure on one client is
		// logged and the loop moves on to the next.
		byte[] data = FileUtils.readBytes( file );
		byte[] header = buildHeaderWithName( data.length, file.getName() );
		
		for(ClientConnection c: clients){
			try {
				c.getSocket().getOutputStream().write(header);
				c.getSocket().getOutputStream().write(data);
				c.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * Send a string through the socket
	 */
	public void sendString(String string){
		byte[] data = string.getBytes();
		// The length in the header is the byte count of the encoded string, not its character
		// count.
		byte[] header = buildHeader(1, data.length);
		
		for(ClientConnection c: clients){
			try {
				c.getSocket().getOutputStream().write(header);
				c.getSocket().getOutputStream().write(data);
				c.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void sendBytes( byte[] data )
	{
		// Type 3 frames are delivered to the listener as a raw byte array.
		byte[] header = buildHeader(3, data.length);
		
		for(ClientConnection c: clients){
			try {
				c.getSocket().getOutputStream().write(header);
				c.getSocket().getOutputStream().write(data);
				c.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public List<ClientConnection> getClients(){
		return clients;
	}
	
	/**
	 * Set only by the client-mode constructor and read by isServerClosed.
	 */
	private ClientConnection singleClient = null;
	
	/**
	 * Create a client and configure for auto-listen and parse the incoming messages
	 * @param host
	 * @param port
	 * @param timeout
	 */
	public SocketServer(final String host, final int port, int timeout, boolean overwrite) {
		super();
		// In client mode serverSocket stays null and the connection is made on a background
		// thread. clients stays empty until that connect succeeds, and a failure is only logged.
		this.timeout = timeout;
		this.overwrite = overwrite;
		//received files go to the temporary folder
		this.saveDir = System.getProperty("java.io.tmpdir") + File.separator;
		
		Thread listen_t = new Thread() {
			@Override
			public void run()
			{
				try {
					Socket s = new Socket(host, port);
					
					if(timeout != 0)
						s.setSoTimeout(timeout);
					
					// The single outbound connection always gets id 1000.
					singleClient = new ClientConnection( s, 1000 );
					clients.add( singleClient );
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		
		listen_t.setName(u620.֏("C0596AF4DEC31E08")+
				listen_t.getId());
		listen_t.start();
	}
	
	
	/**
	 * Sends the bytes without a header, so a framed receiver reads them as a message only if they
	 * already start with a valid header.
	 */
	public void broadcastRaw( byte[] data ){
		for(ClientConnection c: clients){
			try {
				c.getSocket().getOutputStream().write(data);
				c.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public int getClientCounter(){
		return this.clientCounter;
	}
	
	/**
	 * Server mode reports the server socket, and client mode reports its one connection. The
	 * result is true when neither exists, including before the client connection has been made.
	 */
	public boolean isServerClosed(){
		if(serverSocket != null)
			return serverSocket.isClosed();
		else{
			if(singleClient != null)
				return singleClient.isClosed();
			else
				return true;
		}
	}

	/**
	 * Wraps one socket. The constructor starts the reader thread at once, so reads begin as soon
	 * as the object is created.
	 */
	public class ClientConnection {
		private Socket socket;
		private int id;
		
		public ClientConnection(final Socket socket, int id_) {
			super();
			
			this.socket = socket;
			this.id = id_;
			
			Thread t = new Thread() {
				
				@Override
				public void run() {
					
					// length is the payload size announced by the last header, and received_msg is
					// how many payload bytes have arrived so far. type 0 means no message is open.
					byte[] readBuffer = new byte[512];
					long received_msg = 0; //received message length
					long length = 0;
					byte type = 0;
					ByteArrayOutputStream buff = null;
					String filename = null;
					
					DataInputStream is = null;
					try {
						is = new DataInputStream(socket.getInputStream());
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
					try{
						
						while ( !socket.isClosed() ) {
							int l;
							//a whole header, then no more than the rest of its message, so one read never takes in the next message
							if(length > received_msg){
								// The cast is safe because the minimum never exceeds the 512-byte
								// buffer.
								l = is.read(readBuffer, 0, (int)Math.min(readBuffer.length, length - received_msg));
							}else{
								// readFully blocks until all 20 bytes arrive. At end of stream it
								// throws EOFException, which leaves the loop through the catch
								// block.
								is.readFully(readBuffer, 0, 20);
								l = 20;
							}
							
							//the peer closed its side
							if(l == -1)
								break;
							
							if (l > 0) {
								
								if(l >= 20 && isHeader(readBuffer)){
									//Start of a new transmission
									//Get the length of data
									length = parseLength(readBuffer);
									type = readBuffer[0];
									
									// A length that fails to parse or does not fit an int sets
									// type 0, which sends it to the clearing branch below.
									if(length < 0 || length > Integer.MAX_VALUE)
										type = 0;
									
									/*
									 * Calc the received size, ignoring the header
									 */
									
									int msg_offset = 20;
									/*
									 * Message type is File?
									 */
									if(type == 2){
										
										//20 offset, 1 for the 'size of filename', then the filename
										is.readFully(readBuffer, 20, 1);
										// Masking with 0xff reads the name length as 0-255.
										int filenameLen = readBuffer[20] & 0xff;
										is.readFully(readBuffer, 21, filenameLen);
										l = 21 + filenameLen;
										// For a 5-byte name, l and msg_offset are both 26, so
										// received_msg starts at 0 and all payload comes from
										// later reads.
										msg_offset = filenameLen + msg_offset + 1;
										received_msg = l - msg_offset;
										
										buff = new ByteArrayOutputStream();
										//extract the filename position 21
										filename = 
											new String(readBuffer, 21, filenameLen);
										
										if(l > msg_offset){
											buff.write(readBuffer, msg_offset, (int)received_msg);
										}
									}
									else if(type == 1 || type == 3){
										//Message type is string or bytes
										
										received_msg = l - msg_offset;
										
										buff = new ByteArrayOutputStream();
										
										if(l > msg_offset){
											buff.write(readBuffer, msg_offset, (int)received_msg);
										}
									}
									else{
										//clear
										received_msg = 0;
										type = 0;
										length = 0;
									}
									
									
								}
								else{
									// When no message is open (length 0), the bytes are counted
									// but dropped. The next valid header resets the count.
									received_msg += l;
									
									if(length > 0)
										buff.write(readBuffer, 0, l);
								}
								
								
								//data is full
								if(length == received_msg){
									
									if(type == 1){
										String param1 = bytesToString(buff.toByteArray());
										// The listener runs on this reader thread, so a slow
										// listener delays reading the next message.
										SocketServer.this.listener.Message(param1, ClientConnection.this);
										buff.close();
										
									}else if(type == 2){
										// The payload is written to disk first, and the listener
										// receives the descriptive string rather than the bytes.
										String param1 = buildFileMessage(buff.toByteArray(), filename);
										SocketServer.this.listener.Message(param1, ClientConnection.this);
										buff.close();
									}else if(type == 3){
										SocketServer.this.listener.Message(buff.toByteArray(), ClientConnection.this);
										buff.close();
									}
									
									received_msg = 0;
									length = 0;
									type = 0;
								}
								
								
							}
							
						}
						
					}catch(IOException e){
						e.printStackTrace();
					}
					
					// Every exit from the loop, whether end of stream, timeout or I/O error, ends
					// here and drops the client from the list.
					ClientConnection.this.disconnect();
				}
			};
			
			t.setName(u620.֏("C0596AF4DEC31E08")+
					t.getId());
			
			t.start();
		}
		
		
		public String getRemoteAddress(){
			return this.socket.getInetAddress().getHostAddress();
		}
		
		public void sendFile(File file){
			byte[] data = FileUtils.readBytes( file );
			byte[] header = buildHeaderWithName( data.length, file.getName() );
			
			try {
				socket.getOutputStream().write(header);
				socket.getOutputStream().write(data);
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public void sendString(String string){
			byte[] data = string.getBytes();
			byte[] header = buildHeader(1, data.length);
			
			try {
				socket.getOutputStream().write(header);
				socket.getOutputStream().write(data);
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
		}
		
		public void sendBytes( byte[] data )
		{
			byte[] header = buildHeader(3, data.length);
			try {
				socket.getOutputStream().write(header);
				socket.getOutputStream().write(data);
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Writes the bytes without any framing header.
		 */
		public void sendRaw( byte[] data ){
			try {
				socket.getOutputStream().write(data);
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public boolean isClosed(){
			return socket.isClosed();
		}
		
		/**
		 * Removes the client only while its socket is still open. After close2 has closed the
		 * socket, the list is emptied by clients.clear instead.
		 */
		public void disconnect(){
			if(!socket.isClosed()){
				clients.remove(ClientConnection.this);
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		public Socket getSocket() {
			return socket;
		}

		public int getId() {
			return id;
		}
	}
	
	/*
	 * Close the current listeners, all clients and running threads
	 */
	public void close2(){
		// Clearing running first makes the accept loop close any connection that arrives during
		// shutdown. Closing the server socket last then ends that loop.
		this.running = false;
		
		for(ClientConnection c: clients){
			try {
				c.getSocket().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		clients.clear();
		
		if(serverSocket != null && !serverSocket.isClosed()){
			
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public ServerSocket getServerSocket() {
		return serverSocket;
	}
	
}
