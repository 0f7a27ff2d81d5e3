/*
 * Shows and edits one device's basic settings (name, CID, password, cover image and sound toggle)
 * for the client at the list position given in the arguments, and lets the user format the
 * device's disk or delete the device. While the page is shown it listens to the stream of every
 * client. It picks its own device's config reply off the receive thread and hands the parsed
 * values to a handler that updates the toggle on the UI thread. The host activity must be a
 * Device_Setting, which calls saveDeviceInfo to write edits to memory, to the database and, if the
 * password changed, to the connection.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.Utils.BitmapUtils;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

public class Device_basic_setting extends Fragment
		implements Device_Setting.onSaveDeviceInfo {

	private EditText device_name;
	private EditText device_cid;
	private EditText device_pwd;
	private LinearLayout device_cover;
	private ImageView pic_edit;
	private Button device_remove;
	private int device_position;
	SSUDPClient client;
	private ToggleButton voice;
	/**
	 * Flags parsed from the device's config reply on the stream thread and read by messageProcess
	 * on the UI thread.
	 */
	private int navRecordEnable;
	private int navAudioEnable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.device_basic_setting, container,
				false);
		// The position indexes SSUDPClientGroup's client list; the host must put device_position
		// in the arguments.
		device_position = getArguments().getInt("device_position");
		client = SSUDPClientGroup.getInstance().clientArrayList
				.get(device_position);
		device_name = (EditText) view.findViewById(R.id.device_name);
		device_cid = (EditText) view.findViewById(R.id.device_cid);
		device_pwd = (EditText) view.findViewById(R.id.device_pwd);
		device_cover = (LinearLayout) view.findViewById(R.id.device_cover);
		pic_edit = (ImageView) view.findViewById(R.id.pic_edit);
		device_remove = (Button) view.findViewById(R.id.device_remove);

		view.findViewById(R.id.device_basic_setting_format)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Formatting is offered only while the client is connected; otherwise taps
						// do nothing.
						if (client.isConnected)
							formatDiskDialog();
					}
				});
		voice = (ToggleButton) view.findViewById(R.id.device_basic_setting_voice);

		voice.setEnabled(true);
		// Checked before the listener is attached, so this initial state sends nothing to the
		// device.
		voice.setChecked(true);
		// Removing first keeps a recreated view from registering the same listener twice.
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);

		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};
		if (client.isConnected) {
			// Requests the device's user config; the reply arrives through
			// mOnStreamRecvedListener.
			client.getCarcamUserConfig();
			voice.setEnabled(true);
		}
		voice.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
				// Every change of the toggle sends the new sound setting to the device, including
				// changes made from code in messageProcess.
				if (isChecked) {
					client.setCarcamSoundEnable(true);
				} else {
					client.setCarcamSoundEnable(false);
				}
			}
		});
		((TextView) view.findViewById(R.id.textViewVersion))
				.setText(SSUDPClientGroup.getInstance().clientArrayList.get(device_position).device.version);

		device_remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getContext());
				builder.setMessage(
						Device_basic_setting.this
								.getString(R.string.str_set_remove_device_sure))
						.setCancelable(false)
						.setPositiveButton(
								Device_basic_setting.this
										.getString(R.string.str_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									// Deletes the database row for this CID and closes the host
									// activity.
									DataBase.getInstance().deleteDevice(client.device.strcid);

									getActivity().finish();
								}
							})
						.setNegativeButton(
								Device_basic_setting.this
										.getString(R.string.str_cancle),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								}).create().show();
			}

		});
		// (pic_edit)更新封面图片监听
		pic_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
			}
		});

		device_name.setText(client.device.name);
		device_cid.setText(client.device.strcid);
		device_pwd.setText(client.device.strpwd);
		String filename = FilePathManager.getInstance().getFacePhotoName(
				client.device.strcid);

		// Falls back to the bundled default image when no cover file exists for this CID.
		Bitmap bitmap = BitmapUtils.getDeviceCover(filename);

		if (bitmap == null) {
			BitmapDrawable bd = (BitmapDrawable) getActivity()
					.getResources().getDrawable(R.drawable.defbk);

			bitmap = bd.getBitmap();
		}
		device_cover.setBackgroundDrawable(new BitmapDrawable(bitmap));
		BitmapUtils.ReleaseImgResource(device_cover);
		return view;
	}

	private void formatDiskDialog() {
		AlertDialog.Builder normalDialog = new AlertDialog.Builder(getActivity());
		normalDialog.setTitle(getString(R.string.str_warning));
		normalDialog.setMessage(getString(R.string.str_set_formatted_disk));
		normalDialog.setPositiveButton(getString(R.string.str_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sent without waiting for a reply; the cancel button only closes the
						// dialog.
						client.formatDisk();

					}
				});
		normalDialog.setNegativeButton(getString(R.string.str_cancle),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		normalDialog.show();
	}

	private Handler myHandler;

	private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved(final SSUDPClient client) {
			// The listener hears every device in the group; only this page's device is taken.
			if (client != null && client == Device_basic_setting.this.client) {
				switch (client.stream.type) {

					// Type 0x81 replies carry a 32-bit command at offset 4. For 0x01001005 the
					// record flag is read at offset 28 and the audio flag at offset 32.
					case (byte) 0x81:
						if(client.stream.length>=4){
							int excmd = JCType.byte2int(client.stream.buffer, 4);
							switch (excmd) {
								case 0x01001005:
								    navRecordEnable = JCType.byte2int(client.stream.buffer, 28);
									navAudioEnable = JCType.byte2int(client.stream.buffer, 32);

									// Widgets may only be touched on the UI thread, so the values
									// are handed to myHandler.
									myHandler.sendEmptyMessage(0);

									break;
							}
						}

						break;
				}
			}
        }
    };


	private void messageProcess(Message msg) {
		switch (msg.what) {
			case 0:
				voice.setEnabled(true);
				if (navRecordEnable > 0){

				}
				// Any positive audio flag checks the toggle; zero or less clears it.
				if (navAudioEnable > 0)
					voice.setChecked(true);
				else
					voice.setChecked(false);
				break;
		}
	}



	private final int REQUEST_CODE_PICK_IMAGE = 1;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		case REQUEST_CODE_PICK_IMAGE:
			if (null != data) {
				Uri uri = data.getData();
				// The previously picked image is recycled before a new one is loaded, to free its
				// pixels.
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
                    bitmap = BitmapUtils.getBitmap(getContext(), uri);

                    int rw = 320;
                    int rh = 180;
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();

                    // The scale depends on the integer quotient w / h. For example, a 1280x360
                    // image gives 3, so scale = 180/360 = 0.5 and the cover becomes 640x180. A
                    // 400x800 image gives 0, so scale = 320/400 = 0.8 and the result is 320x640.
                    float scale;
                    if (w / h > 1)
                        scale = (float) rh / h;
                    else
                        scale = (float) rw / w;

				Log.e("scale", ":" + scale);
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    Bitmap dstmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
                    // The source is recycled once the scaled copy exists; the scaled bitmap stays
                    // in use as the cover background.
                    bitmap.recycle();

                    device_cover
                            .setBackgroundDrawable(new BitmapDrawable(dstmp));

				// Saved as JPEG under the path for this CID, the same path onCreateView reads the
				// cover from.
				saveBitmap2Jpg(
                            dstmp,FilePathManager.getInstance().getFacePhotoName(
								client.device.strcid));

				BitmapUtils.ReleaseImgResource(device_cover);
            }
                break;

		default:
                break;
		}
    }

	private Bitmap bitmap = null;

	/**
	 * Writes at JPEG quality 100; flush and close failures are only logged.
	 */
	public void saveBitmap2Jpg(Bitmap mBitmap, String pathName) {
		File f = new File(pathName);
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// the file could not be opened, nothing to write to
		if (fOut == null) {
			return;
		}
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registers this fragment as the host's save callback; a host of any other type throws
		// ClassCastException here.
		Device_Setting device_Setting = (Device_Setting) activity;
		device_Setting.setOnsaveDeviceInfoListener(this);
	}

	@Override
	public void saveDeviceInfo() {
		// Captured before the overwrite below, so a password change can still be detected
		// afterwards.
		String oldpwd = SSUDPClientGroup.getInstance().clientArrayList.get(device_position).clientCfg.strpwd;

		SSUDPClientGroup.getInstance().clientArrayList.get(device_position).clientCfg.strpwd = device_pwd.getText().toString();
		SSUDPClientGroup.getInstance().clientArrayList.get(device_position).device.strpwd   = device_pwd.getText().toString();

		// single quotes are doubled so the values stay inside their SQL literals
		DataBase.getInstance().updateDevice(device_cid.getText().toString(),
				String.format("name='%s',pwd='%s'", device_name.getText().toString().replace("'", "''"),
						device_pwd.getText().toString().replace("'", "''")));

		// The in-memory name is updated only while the position is still within the list.
		if(device_position < SSUDPClientGroup.getInstance().clientArrayList.size())
			SSUDPClientGroup.getInstance().clientArrayList.get(device_position).device.name = device_name.getText().toString();

		BitmapDrawable drawable = (BitmapDrawable) device_cover
				.getBackground();

		final Bitmap bitmap = drawable.getBitmap();

		// Only a changed password reconfigures the client and resets its connection; an edit that
		// changes only the name leaves the link alone.
		if (!oldpwd.equals(device_pwd.getText().toString())) {
			SSUDPClientGroup.getInstance().clientArrayList.get(device_position).clientCfg.strpwd = device_pwd.getText().toString();
			SSUDPClientGroup.getInstance().clientArrayList.get(device_position).reConfig(
					SSUDPClientGroup.getInstance().clientArrayList.get(device_position).clientCfg.strcid, device_pwd.getText().toString());

			SSUDPClientGroup.getInstance().clientArrayList.get(device_position).connectReset();
		}
		// The cover is written off the UI thread, under the device name plus a fixed suffix.
		new Thread() {
			@Override
			public void run() {

				synchronized (this) {

					BitmapUtils.saveDeviceCover(device_name.getText().toString() + "封面", bitmap);

				}
			}
		}.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops reacting to stream replies while the page is not in front; onCreateView registers
		// the listener again.
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);

	}
}
