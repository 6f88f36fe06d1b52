/*
 * Sends seven FileUploadDataCommand frames in order, with first numeric argument 0 through 6 and
 * second argument 0. Afterwards it announces the outcome with a local "upstopfiles" broadcast
 * whose "stoped" extra is true only when the last reply resolved. execute only delegates to
 * uploadChunks. Each command goes through sendCommandWithRetry, which resends until the reply
 * resolves or eight attempts have failed.
 */
package com.huawei.fusionhome.solarmate.filetransfer;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.FileUpLoadStopCommand;
import com.huawei.fusionhome.solarmate.protocol.command.FileUploadDataCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.factory.ResponseFactory;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class FileUploadRequest extends Request
{
	private FileUpLoadStopCommand command;
	/**
	 * The socket streams are stored here at the start of uploadChunks and passed to every send.
	 */
	private OutputStream os;
	private InputStream is;

	public FileUploadRequest(Context context, Socket socket, FileUpLoadStopCommand command, TcpHeadCommand tcpHead, int timeout)
	{
		super(context, socket, tcpHead, timeout);
		this.command=command;
	}

	@Override
	public void execute()
	{
		this.uploadChunks(); // 上传文件

	}

	public void uploadChunks()
	{
		Response response = null;
		try
		{
			os = this.socket.getOutputStream();

			is = this.socket.getInputStream();
			
			// Each reply overwrites response, so earlier failures do not change the outcome. After
			// an exception, response is cleared so the outcome is reported as failed.
			FileUploadDataCommand fileUploadDate1 = new FileUploadDataCommand("FileUploadDataCommand", 0, 0);
			// An exception from any send skips all the commands after it.
			response = sendCommand(os, is, fileUploadDate1);
			
			FileUploadDataCommand fileUploadDate2 = new FileUploadDataCommand("FileUploadDataCommand", 1, 0);
			response = sendCommand(os, is, fileUploadDate2);
			
			FileUploadDataCommand fileUploadDate3 = new FileUploadDataCommand("FileUploadDataCommand", 2, 0);
			response = sendCommand(os, is, fileUploadDate3);
			
			FileUploadDataCommand fileUploadDate4 = new FileUploadDataCommand("FileUploadDataCommand", 3, 0);
			response = sendCommand(os, is, fileUploadDate4);
			
			FileUploadDataCommand fileUploadDate5 = new FileUploadDataCommand("FileUploadDataCommand", 4, 0);
			response = sendCommand(os, is, fileUploadDate5);
			
			FileUploadDataCommand fileUploadDate6 = new FileUploadDataCommand("FileUploadDataCommand", 5, 0);
			response = sendCommand(os, is, fileUploadDate6);
			
			FileUploadDataCommand fileUploadDate7 = new FileUploadDataCommand("FileUploadDataCommand", 6, 0);
			response = sendCommand(os, is, fileUploadDate7);

		}
		catch(Exception e){
			Logger2.warn("TAG", " msg = " + e.getMessage(), e);
			response = null;
		}
		// The same action is broadcast in both cases; receivers must read the "stoped" extra to
		// tell success from failure.
		if (response != null && response.isResolveOk()){
			Logger2.info("TAG", "File upload data command succeeded");
			Intent intent = new Intent("upstopfiles");
			intent.putExtra("stoped", true);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		}else
		{
			Logger2.info("TAG", "File upload data command failed");
			Intent intent = new Intent("upstopfiles");
			intent.putExtra("stoped", false);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}

	}

	

	private Response sendCommand(OutputStream os, InputStream is, FileUploadDataCommand command)throws IOException
	{
		int count = 0;
		return sendCommandWithRetry(os, is, command, count);
	}

	/**
	 * Only an unresolved reply is retried; IOExceptions from write or readFrame go straight to the
	 * catch in uploadChunks. With retry running 0 to 7, the eighth failure returns null.
	 */
	private Response sendCommandWithRetry(OutputStream os, InputStream is, FileUploadDataCommand command,
			int retry) throws IOException
	{
		// The frame is rebuilt for every attempt.
		byte[] sendMesage = this.buildRequest(command);
		if (SolarUtils.isLogComplete())
		{
			Logger2.info("TAG", "send data == " + ByteUtils.formatBytes(sendMesage));
		}
		os.write(sendMesage);
		os.flush();

		byte[] receiveMessage = this.readFrame(is);

		if (SolarUtils.isLogComplete())
		{
			Logger2.info("TAG", "receive data == " + ByteUtils.formatBytes(receiveMessage));
		}

		// The response is resolved from the frame sent and the reply read.
		Response result = ResponseFactory.getInstance().createResponse(command.getName()).resolve(sendMesage, receiveMessage);
		if (result.isResolveOk())
		{
			return result;
		}
		else
		{
			if(retry > 6){
				return null;
			}
			else{
				return sendCommandWithRetry(os, is, command, retry+1);
			}
		}

	}


}
