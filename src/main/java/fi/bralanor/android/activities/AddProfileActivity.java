/*
 * Lists online services for a chosen media type and starts web sign-in for the one the user taps.
 * onStart reads the media type from the intent and shows a wait dialog. It then runs
 * ServicesListTask, whose result is filtered to services with web authentication and shown through
 * ServiceListAdapter. A tap runs ServiceFormTask, which fetches that service's form and, if the
 * device MAC address is non-empty, starts WebAuthActivity with the service details and closes this
 * screen. The mediaType field links the two steps: onStart sets it and ServiceFormTask forwards
 * it.
 */
package fi.bralanor.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.api.domain.Service;
import fi.bralanor.api.services.IServicesService;

import java.util.ArrayList;
import java.util.List;

public class AddProfileActivity extends BaseActivity {
	public final static String TAG = "AddProfileActivity";
	/**
	 * Set in onStart from the "mediaType" extra, or 0 if the bundle lacks that key, and forwarded
	 * by ServiceFormTask to WebAuthActivity.
	 */
	private int mediaType;

	private ListView serviceListView;
	private ServiceListAdapter serviceListAdapter;
	/**
	 * Holds the unfiltered result of the last successful fetch; the list view is backed by a
	 * separate filtered list.
	 */
	private List<Service> services = new ArrayList<Service>();
	/**
	 * The item at the tapped position comes from the filtered adapter list, so only
	 * web-auth-capable service ids reach ServiceFormTask.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public final void onItemClick(AdapterView<?> paramAdapterView,
				final View paramView, final int paramInt, final long paramLong) {
			// get service id and create a service form for it
			final Service service = (Service) paramAdapterView
					.getItemAtPosition(paramInt);
			final EyeFiAndroid app = (EyeFiAndroid) getApplication();
			// get service form
			new ServiceFormTask().execute(app.getApiService()
					.getServicesService(), service.getId());
		}
	};

	@Override
	protected void onCreate(final Bundle paramBundle) {
		super.onCreate(paramBundle);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// With no extras the activity closes before any layout or fetch, so nothing below runs.
		final Bundle localBundle = getIntent().getExtras();
		if (localBundle == null) {
			finish();
			return;
		}
		// media type selected
		mediaType = localBundle.getInt("mediaType");

		this.setContentView(R.layout.service_list);
		serviceListView = (ListView) findViewById(R.id.serviceList);
		getSupportActionBar().setTitle(getString(R.string.addols));
		// A dialog is created only while the field is null, so a later onStart reuses an existing
		// one instead of stacking a second.
		if (waitDialog == null) {
			waitDialogTitle = getString(R.string.fetchingServices);
			waitDialogMessage = "";
			waitDialog = ProgressDialog.show(this, waitDialogTitle,
					waitDialogMessage);
		}
		this.waitDialogCancelable = false;
		waitDialog.setCancelable(true);
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.setOnCancelListener(null);

		final EyeFiAndroid app = (EyeFiAndroid) getApplication();
		// get services
		new ServicesListTask().execute(app.getApiService().getServicesService(),
				null, mediaType, 1);
	}

	private final class ServicesListTask extends
			AsyncTask<Object, Void, List<Service>> {
		@Override
		protected final List<Service> doInBackground(final Object[] objs) {
			final IServicesService servicesService = (IServicesService) objs[0];
			final String location = (String) objs[1];
			final int mediaType = (Integer) objs[2];
			final int limit = (Integer) objs[3];
			
			return servicesService.getServices(location, mediaType, limit);
		}

		@Override
		protected final void onPostExecute(
				final List<Service> services) {
			List<Service> oserviceList = new ArrayList<Service>();

			// Dismissed before branching so the dialog goes away on both the success and the
			// failure path.
			hideWaitDialog();

			if (services != null) {
				AddProfileActivity.this.services = services;
				for (Service onlineService : services) {
					final String name = "name=" + onlineService.getOnlineServiceName();
					// only services supporting web authentication are listed
					if (onlineService.getWebAuthSupported()) {
						oserviceList.add(onlineService);
					}
				}
				serviceListAdapter = new ServiceListAdapter(
						AddProfileActivity.this, R.layout.service_row,
						(ArrayList<Service>) oserviceList);
				serviceListAdapter.serviceList = oserviceList;
				serviceListView.setItemsCanFocus(false);
				serviceListView.setAdapter(serviceListAdapter);
				serviceListView.setTextFilterEnabled(true);
				serviceListView.setOnItemClickListener(onItemClickListener);

				final TextView textView = (TextView) AddProfileActivity.this
						.findViewById(R.id.no_services);
				// An empty filtered list swaps the list for the no-services message, even though
				// the fetch itself succeeded.
				if (oserviceList.size() == 0) {
					textView.setVisibility(View.VISIBLE);
					serviceListView.setVisibility(View.GONE);
				} else {
					textView.setVisibility(View.GONE);
					serviceListView.setVisibility(View.VISIBLE);
				}
			} else {
				// A null result is treated as a network failure: a short toast, then the activity
				// closes.
				Toast.makeText(getApplicationContext(),
						getString(R.string.networkError),
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	/**
	 * Gets the service form for a service id.
	 */
	private final class ServiceFormTask extends
			AsyncTask<Object, Void, Service> {
		@Override
		protected final Service doInBackground(final Object[] objs) {
			final IServicesService servicesService = (IServicesService) objs[0];
			final Integer serviceId = (Integer) objs[1];
			final Service service = servicesService
					.getServiceForm(serviceId).getService();

			return service;
		}

		@Override
		protected final void onPostExecute(final Service service) {
			// A null form leaves the user on the list with no message.
			if (service == null)
				return;
			final String webAuthMsg = "Found service, web url = "
					+ service.getWebAuthUrl();
			final String macAddress = EyeFiAndroidUtils
					.getMacAddressOfAndroidDevice(EyeFiAndroid.mContext);
			
			// An empty MAC only logs an error; WebAuthActivity is not started and the list stays
			// open.
			if (macAddress == null || macAddress.length() == 0)
				Log.e(TAG, "Phone mac empty");
			else {
				final Intent webAuthIntent = new Intent(AddProfileActivity.this,
						WebAuthActivity.class);

				// start the activity with required parameters
				webAuthIntent.putExtra("mediaType", mediaType);
				webAuthIntent.putExtra("serviceName",
						service.getOnlineServiceName());
				webAuthIntent.putExtra("serviceId", service.getId());
				webAuthIntent.putExtra("webAuthUrl", service.getWebAuthUrl());
				webAuthIntent.putExtra("mac", macAddress);
				Log.i("onItemClick", "start webauth mediatype=" + mediaType);
				Log.i("onItemClick",
						"serviceName=" + service.getOnlineServiceName()
								+ ", authUrl: " + service.getWebAuthUrl());
				AddProfileActivity.this.startActivity(webAuthIntent);
				// Closing here means Back from WebAuthActivity skips this list.
				AddProfileActivity.this.finish();
			}
		}
	}

	/**
	 * Rows are filled from serviceList by position, which must stay the same list the adapter was
	 * built with.
	 */
	protected class ServiceListAdapter extends ArrayAdapter<Service> {
		public List<Service> serviceList;

		public ServiceListAdapter(Context context, int layoutID,
				ArrayList<Service> posts) {
			super(context, layoutID, posts);
			serviceList = posts;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {

				// A row layout is inflated only when no recycled view is offered; recycled rows
				// are reused and just get their text replaced.
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.service_row, null);

			}

			Service service = serviceList.get(position);

			TextView text = (TextView) convertView
					.findViewById(R.id.serviceName);

			// A null service name shows as empty text, so a recycled row never keeps an older
			// name.
			if (service.getOnlineServiceName() != null)
				text.setText(service.getOnlineServiceName());
			else
				text.setText("");

			return convertView;
		}
	}
}
