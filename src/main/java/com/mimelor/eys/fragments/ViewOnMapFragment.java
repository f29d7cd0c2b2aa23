/*
 * Puts one marker per outlet on the map and frames the camera, then starts a destination picker
 * from a tapped info window and routes on its result. initialize builds the markers and fills
 * mHashMarkerLocation, which maps each marker to its outlet or location. The info-window adapter
 * and click listener read that map. A click stores mSelectedLocation and launches
 * SelectDestinationFragment. onActivityResult reads mSelectedLocation back, so the returned result
 * only works after a click has set it.
 */
package com.mimelor.eys.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.eys.MimelorViewFactory;
import com.mimelor.model.SLocation;
import com.mimelor.model.SObject;
import com.mimelor.model.SOutlet;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewOnMapFragment extends MimelorMapFragment {

    /**
     * Request code passed when launching the destination picker; onActivityResult matches on it to
     * recognise that result.
     */
    static int SELECTE_LOCATION_REQUEST_CODE = 1893;

	@Override
	void onChangeLocation() {
	}

	
    private String mTitle = "";
    private String mAddress = "";

 
    private Logger LOG = LoggerFactory.getLogger(this.getClass());
    
    private SLocation mLocation = null;

    
    /**
     * Filled only in initialize; markers added outside the outlet loop, such as the own-position
     * marker, have no entry.
     */
    HashMap<Marker, SObject> mHashMarkerLocation;

    /**
     * Set when an info window is clicked and read when the picker's result arrives.
     */
    SLocation mSelectedLocation;
    

	@Override
	void initialize() {
		try {
            this.setTitle("View on Map");
			// Ids of the outlet or location whose marker should open first and get the camera
			// focus.
			Integer selectedLocationId = getArguments().getInt("LOCATION_ID");
			Integer selectedOutletId = getArguments().getInt("OUTLET_ID");
            mHashMarkerLocation = new HashMap<Marker, SObject>();
            mMapView = getMap();
            if(mMapView != null)
            {
          
                // A custom window is drawn only for markers found in mHashMarkerLocation. For any
                // other marker, getInfoWindow returns null and getInfoContents returns null, so
                // Google Maps shows its default window.
                mMapView.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
                {

					@Override
					public View getInfoWindow(Marker marker) {
						if(mHashMarkerLocation != null){
							SObject location = mHashMarkerLocation.get(marker);
							if(location != null)
							{
								MimelorViewFactory.MapsInfoWindow window = new MimelorViewFactory.MapsInfoWindow(getActivity());
								window.loadContentWithObject(location);
								return window;
							}
						}
						return null;
					}

					@Override
					public View getInfoContents(Marker marker) {
						return null;
					}
                	
                });
                
                mMapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){

					@Override
					public void onInfoWindowClick(Marker marker) {
						SObject objLocation = mHashMarkerLocation.get(marker);
						SLocation selectedLocation = null;
						String selectedLocationName = null;
						
						if(objLocation != null)
						{
							// Exact class comparison: an SObject whose class is neither exactly
							// SOutlet nor SLocation opens nothing.
							if(objLocation.getClass() == SOutlet.class)
							{
								SOutlet selectedOutlet = (SOutlet)objLocation;
								// An outlet is resolved to its SLocation through its location id,
								// but the label sent to the picker is the outlet's own name.
								selectedLocation = getClientDataManager().getLocationById(getActivity(), selectedOutlet.getLocationId());	
								selectedLocationName = selectedOutlet.getName();
							}
							else if(objLocation.getClass() == SLocation.class)
							{
								selectedLocation = (SLocation)objLocation;
								selectedLocationName = selectedLocation.getName();
							}
							
							if(selectedLocation != null)
							{
								mSelectedLocation = selectedLocation;
								Bundle b = new Bundle();
								b.putString("endpoint", selectedLocationName);
								b.putInt("SelectDestination:LocationDestination", selectedLocation.getId());
		    	            	// Only a resolved location launches the picker; if getLocationById
		    	            	// yields null, the click does nothing.
		    	            	MimelorFragmentActivity.fireFragmentIntentForResult(ViewOnMapFragment.this,SelectDestinationFragment.class,b,SELECTE_LOCATION_REQUEST_CODE);
							}
						}

					}
                	
                });
                
                
                
                
                
                Double currentLatitude = 0D;
                Double currentLogitude = 0D;
                
                // The user's position; null, 0 or -1 in either coordinate is treated as no
                // position by the checks below.
                Double latitude = getClientDataManager().getLatitude();
                Double longitude = getClientDataManager().getLongitude();
                
                ArrayList<SOutlet> allOutlets = getClientDataManager().getAllOutlets(getActivity());
                
                Marker codeMarker = null;
                Marker nearestMarker = null;
                float distance = 0;

                for(int i = 0 ; i < allOutlets.size(); i++)
                {
                    SObject objLocation = allOutlets.get(i);
                    
                    SLocation location = null;

                    if(objLocation.getClass() == SOutlet.class)
                    {
                    	SOutlet outlet = (SOutlet)objLocation;
                    	location = getClientDataManager().getLocationById(getActivity(), outlet.getLocationId());
                    	
                    
                    }
                    else if(objLocation.getClass() == SLocation.class)
                    {
                    	location = (SLocation)objLocation;
                        
                    }
                    // Outlets whose location cannot be resolved get no marker and take no part in
                    // the nearest search.
                    if(location == null)
                    	continue;


                    LatLng currentlatlong = null;
                    
                    // Missing coordinates throw here, and the catch skips that outlet instead of
                    // aborting the whole loop.
                    try
                    {
                      currentlatlong = new LatLng(location.getCoordinates().getLatitude(), location.getCoordinates().getLongitude());
                      
                      
                      try
                      {
                    	  LOG.debug("Latitude = " + currentlatlong.latitude + "       Longitude = " + currentlatlong.longitude);
                      }
                      catch(Exception e)
                      {
                    	  continue;
                      }
                      
                    }
                    catch(Exception e)
                    {
                    	continue;
                    }
                    

                    
                    // A coordinate exactly 0 in either axis is treated as unset, and that outlet
                    // gets no marker.
                    if(currentlatlong == null || currentlatlong.latitude == 0 || currentlatlong.longitude == 0)
                    	continue;
                    
                    Marker currentMarker =null;

                    
                    if(objLocation.getClass() == SOutlet.class)
                    {
                    	currentMarker = mMapView.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.n_logo_map))
                    			.position(currentlatlong).title(((SOutlet)objLocation).getName()));
                    	
                    	// An outlet matches the requested outlet id, or failing that, its location
                    	// id matches the requested location id. When several outlets match, the
                    	// last one in the list wins.
                    	if(selectedOutletId != null)
                    	{
                    		if(selectedOutletId.equals(objLocation.getId()))
                    		{
                    			codeMarker = currentMarker;
                    		}
                    		else if(selectedLocationId != null && selectedLocationId.equals(((SOutlet)objLocation).getLocationId()))
                    		{
                    			codeMarker = currentMarker;
                    		}
                    	}
                    	else if(selectedLocationId != null && selectedLocationId.equals(((SOutlet)objLocation).getLocationId()))
                		{
                			codeMarker = currentMarker;
                		}

                    	
                    }
                    else if(objLocation.getClass() == SLocation.class)
                    {
                    	currentMarker = mMapView.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.n_logo_map))
                    			.position(currentlatlong).title(location.getName()));
                    	if(selectedLocationId != null)
                    	{
                    		if(selectedLocationId.equals(objLocation.getId()))
                    		{
                    			codeMarker = currentMarker;
                    		}
                    	}
                    	
                    }
                     
                    
                    
                    
                    // Keeps the marker with the smallest Utils.distance to the user. For example,
                    // outlets at distances 3.2 then 1.5 leave the second as nearest, because 1.5 <
                    // 3.2. The first valid marker seeds the comparison.
                    if(latitude != null && longitude != null && latitude != 0D && longitude != 0D
                    		&& latitude != -1D && longitude != -1D)
                    {
                    	if(nearestMarker == null)
                    	{
                    		nearestMarker = currentMarker;
                    		distance = Utils.distance(latitude, longitude, currentlatlong.latitude, currentlatlong.longitude);
                    	}
                    	else
                    	{
                    		float calDistance = Utils.distance(latitude, longitude, currentlatlong.latitude, currentlatlong.longitude);
                    		if(calDistance < distance)
                    		{
                    			distance = calDistance;
                        		nearestMarker = currentMarker;
                    		}
                    	}
                    }
                    
                    
                    
                    mHashMarkerLocation.put(currentMarker, objLocation);

                    // After the loop this holds the location of the last outlet that got a marker.
                    mLocation = location;

                }
                
                
                
                // A matched marker takes precedence over the nearest one for the opened info
                // window.
                if(codeMarker != null)
                {
                	codeMarker.showInfoWindow();
                }
                else if(nearestMarker != null)
                {
                	nearestMarker.showInfoWindow();
                }
                
                if(latitude != null && longitude != null && latitude != 0D && longitude != 0D
                		 && latitude != -1D && longitude != -1D)
                {
                	mMapView.addMarker(new MarkerOptions()
                     .position(new LatLng(latitude, longitude)).title("Your are here")
                     .icon(BitmapDescriptorFactory
                     .fromResource(R.drawable.map_blue_marker)));
                }

                

                // Camera choice in priority order. The matched marker comes first at zoom 15, then
                // the nearest marker at zoom 15. Next is the user's position at 10.4, and last a
                // fixed coordinate at 10.4.
                float zoom = 10.4f;
                LatLng position = null;
                if(codeMarker != null)
                {
                	position = codeMarker.getPosition();
                	zoom = 15.0f;
                }
                else if(nearestMarker != null)
                {
                	position = nearestMarker.getPosition();
                	zoom = 15.0f;
                }
                else if(latitude != null && longitude != null && latitude != 0D && longitude != 0D
                		&& latitude != -1D && longitude != -1D)
                {
                	position = new LatLng(latitude, longitude);
                }
                else
                {
                	position = new LatLng(1.301768,103.844726);
                }

                

               
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, zoom);
                    mMapView.moveCamera(cameraUpdate);
            }
    
		} catch (Exception e1) {
            // Any failure during setup is only logged; markers already added stay on the map.
            Utils.printException(e1, LOG);
		}
	}
	
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    	if(requestCode == SELECTE_LOCATION_REQUEST_CODE)
    	{
    		LOG.debug("result");
    		if (resultCode == Activity.RESULT_OK)
	        {
	        	LatLng destinationLocation = null;
	        	LatLng sourceLocation = null;
	        	try
	        	{
	        		// The routing start comes from mSelectedLocation. The other point is built
	        		// from the returned extras, each defaulting to 0 when absent.
	        		destinationLocation = new LatLng(mSelectedLocation.getCoordinates().getLatitude(), mSelectedLocation.getCoordinates().getLongitude());
		        	sourceLocation = new LatLng(data.getDoubleExtra("SelectDestination:DestinationLatitude", 0D), data.getDoubleExtra("SelectDestination:DestinationLongitude", 0D));
	        	}
	        	catch(Exception e)
	        	{
	        		Utils.printException(e, LOG);
	        	}
	        	
	        	// tryRouting receives the selected location first and the returned point second.
	        	// It is skipped if building either point threw.
	        	if( destinationLocation != null && sourceLocation != null)
	        		tryRouting(destinationLocation, sourceLocation);
	        }	
    	}

    	// Runs for every request code, after this class's own handling.
    	super.onActivityResult(requestCode, resultCode, data);
    }

 
    
    @Override
   	public void onStart() {
   		super.onStart();
   		// View tracking failures are logged and never stop onStart.
   		try {TrackingUtils.trackViewName(getActivity(), "VIEW ON MAP");} catch (Exception e) {Utils.printException(e, LOG);}
   	}
}
