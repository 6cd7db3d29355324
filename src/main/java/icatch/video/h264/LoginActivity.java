/*
 * Shows the saved DVR logins from the "login" table of an SQLite database as a list, and lets the
 * user connect to one, add one, or edit and delete one through ModifyDVRActivity. queryAll loads
 * the rows into m_dvrList, whose maps back the SimpleAdapter; each map's "id" is the row key that
 * queryDB, updateDB and deleteDB use. The edit button toggles m_action between Msg.ID and
 * Msg.ACTION_EDIT: in edit mode a row click opens the editor, otherwise it returns the row's
 * values to the caller with Msg.ACTION_CONNECT and finishes. onActivityResult applies the editor's
 * action to both the database and the list.
 */
package icatch.video.h264;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginActivity extends ListActivity
{
	private static final String LOGTAG = "__LoginActivity__";
	
	private SimpleAdapter m_adapter;
	private ArrayList<HashMap<String, Object>> m_dvrList;
	private DatabaseHelper m_dbHelper = null;
	
	/**
	 * Msg.ACTION_EDIT in edit mode, Msg.ACTION_NEW after the new button, Msg.ID otherwise; only
	 * ACTION_EDIT changes what a row click does.
	 */
	private int m_action = Msg.ID;
	/**
	 * Index into m_dvrList of the last clicked row; onActivityResult deletes or replaces that row,
	 * so it must still be the row the editor was opened for.
	 */
	private int m_select = Msg.ID;
	/**
	 * Mirrors edit mode for drawing the rows' edit icon; the edit button keeps it in step with
	 * m_action.
	 */
	private boolean EDITABLE = false;
	
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		Log.i(LOGTAG, "__onCreate__");
		
        super.onCreate(savedInstanceState);
		
        //remove application title bar       
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.login_activity);

        m_dvrList = new ArrayList<HashMap<String, Object>>();
        // The -1 view id binds "id" to no view; the id lives only in the map.
        m_adapter = new SimpleAdapter(this, m_dvrList, R.layout.list_row,
        					   new String[] {"dvr", "ip", "id"}, new int[] {R.id.text1, R.id.text2, -1})
        {
        	// A row made after notifyDataSetChanged shows the icon of the current mode too.
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent)
        	{
        		View v = super.getView(position, convertView, parent);
        		v.findViewById(R.id.edit_mode_image).setVisibility(EDITABLE ? View.VISIBLE : View.GONE);
        		return v;
        	}
        };
        
        ((ListView)findViewById(android.R.id.list)).setAdapter(m_adapter);
         
        // Version 1 of dvr.db; the helper also keeps a max row id that queryAll seeds and insertDB
        // raises.
        m_dbHelper = new DatabaseHelper(this, "dvr.db", null, 1);
        
        queryAll();
        
        handleEventListener();
        
        ((ListView)findViewById(android.R.id.list)).setFocusable(true);
        ((ListView)findViewById(android.R.id.list)).requestFocus();
        
        findViewById(R.id.button_edit).setNextFocusUpId(android.R.id.list);
        findViewById(R.id.button_new).setNextFocusUpId(android.R.id.list);
		
		// When the launching intent sets oem_start_shot, StartShotActivity is shown first, and its
		// result also arrives in onActivityResult.
		if (getStartShot()) {
			Intent intent = new Intent(LoginActivity.this,StartShotActivity.class);
			Bundle myBundle = new Bundle();
			intent.putExtras(myBundle);
			this.startActivityForResult(intent, 20480);
		}

    }
	
	boolean getStartShot(){
	   Bundle bundle =  this.getIntent().getExtras();
	   if(bundle!=null){
			   // A missing extra reads as false.
			   return bundle.getBoolean("oem_start_shot");
	   }
	   return false;
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    Bundle bundle;
	    String[] values;
	    HashMap<String, Object> map;
	    String id;
	    
	    if (resultCode == RESULT_OK) 
	    { 
	        bundle = data.getExtras();
	        if(bundle != null)
	        {
		    	// In edit mode the button's pressed look and m_action are set again before the
		    	// returned action is applied.
		    	if(EDITABLE)
		    	{
		    		final TextView btn = (TextView)findViewById(R.id.button_edit);
					btn.setPressed(true);
					btn.setBackgroundColor(android.graphics.Color.LTGRAY);
					m_action = Msg.ACTION_EDIT;
		    	}
	        		
	        	switch(bundle.getInt("action"))
	        	{
	        		case Msg.ACTION_CANCLE: 
	        		{
	        			Log.i(LOGTAG, "ACTION_CANCLE");
	        			break;
	        		}
	        		case Msg.ACTION_DELETE:
	        		{
	        			Log.i(LOGTAG, "ACTION_DELETE");
	        			// The row is removed from the list first, then its id is used to delete it
	        			// from the database.
	        			map = m_dvrList.remove(m_select);
	        			id = map.get("id").toString();
	        			deleteDB(id);
	        			m_adapter.notifyDataSetChanged();
	        			break;
	        		}
	        		case Msg.ACTION_EDIT: 
	        		{
	        			Log.i(LOGTAG, "ACTION_EDIT");
	        			// values holds dvr name, user, password, ip and port at indexes 0 to 4,
	        			// the columns updateDB and insertDB write; the list shows only 0 and 3.
	        			values = bundle.getStringArray("values");
	        			
	        			map = m_dvrList.get(m_select);
	        			id = map.get("id").toString();
	        			updateDB(id, values, bundle.getInt("type"));

	        			// A fresh map replaces the row and keeps its database id.
	        			map = new HashMap<String, Object>();
	        			map.put("dvr", values[0]);
	        			map.put("ip", values[3]);
	        			map.put("id", id);
	        			m_dvrList.set(m_select, map);
	        		
	        			m_adapter.notifyDataSetChanged();
	                	
	        			// Sets the edit icon on every row now on screen to match the mode.
	        			if(!EDITABLE)
	        				setListItemIcon(View.GONE);
	        			else
	        				setListItemIcon(View.VISIBLE);

	        			break;
	        		}
	        		case Msg.ACTION_NEW: 
	        		{
	        			Log.i(LOGTAG, "ACTION_NEW");
	        			values = bundle.getStringArray("values");
	        			
	        			insertDB(values, bundle.getInt("type"));
	        			
	        			map = new HashMap<String, Object>();
	        			map.put("dvr", values[0]);
	        			map.put("ip", values[3]);
	        			// The new row's id is the helper's max id, just raised by insertDB, so
	        			// this relies on the database giving the new row the next id.
	        			map.put("id", m_dbHelper.maxID());
	        			m_dvrList.add(map);
	        			
	        			m_adapter.notifyDataSetChanged();
	                	
	        			if(!EDITABLE)
	        				setListItemIcon(View.GONE);
	        			else
	        				setListItemIcon(View.VISIBLE);
	        			
	        			break;
	        		}
	        		default:
	        		{
	        			Log.i(LOGTAG, "__defult error__");
	        			break;
	        		}
	        	}

	        }
	    }
	}

    @Override
    protected void onDestroy()
    {
    	Log.i(LOGTAG, "__onDestroy__");
    	
    	// Closes the database opened through the helper once the activity is destroyed.
    	SQLiteDatabase db = m_dbHelper.getReadableDatabase();
        
    	if(db != null && db.isOpen())
    	{
    		db.close();
    		SQLiteDatabase.releaseMemory();
    	}
   
    	super.onDestroy();
    }
    
    //add query all from database, row by row, add it into list
    private void queryAll()
    {
    	SQLiteDatabase db = m_dbHelper.getWritableDatabase();
        Cursor cursor = null;
        HashMap<String, Object> map;
        
        try
        {
        	String targetTable = "login";
        	String orderBy = "id asc";
        	
        	// Rows come in id order, so the last setMaxID call is for the largest id.
        	cursor = db.query(targetTable, null, null, null, null, null, orderBy); 
        	
        	if(cursor.moveToFirst())
        	{
        		while (cursor.getPosition() != cursor.getCount()) 
        		{                   
        			map = new HashMap<String, Object>();
        			
        			// Columns are read by index, as in queryDB: 0 the id, 1 the DVR name, 4 the
        			// ip.
        			map.put("dvr", cursor.getString(1));
        			map.put("ip", cursor.getString(4));
        			map.put("id", cursor.getString(0));
        			
        			m_dbHelper.setMaxID(cursor.getInt(0));
        			
        			m_dvrList.add(map);
        			   
        			cursor.moveToNext();   
        		}  
        	} 
        	
        } 
        catch(SQLException e)
        {
        	Log.i(LOGTAG, "__queryDBAll: Exception");
        	e.printStackTrace();
        } 
        finally
        {
        	cursor.close();
        }
    }
    
    /**
     * Returns one row's six stored fields as text: dvr name, user, password, ip, port and stream
     * type, in the order the editor and connected expect.
     */
    public String[] queryDB(String id)
    {
    	SQLiteDatabase db = m_dbHelper.getReadableDatabase();	
        Cursor cursor = null;
        
        try 
        {
        	cursor = db.query("login", null, "id=?", new String[] {id}, null, null, null);
        	cursor.moveToFirst();
        	
        	String[] values = new String[6];
        	values[0] = cursor.getString(1);
        	values[1] = cursor.getString(2);
        	values[2] = cursor.getString(3);
        	values[3] = cursor.getString(4);
        	values[4] = cursor.getString(5);
        	values[5] = Integer.toString(cursor.getInt(6));

        	return values;
        	
        } 
        catch(SQLException e)
        {
        	e.printStackTrace();
        	
        } 
        finally
        {
			cursor.close();
        }
        
		return null;
    }
    
    //insert new data into db
    private void insertDB(String[] values, int type)
    {
    	String sql;

    	SQLiteDatabase db = m_dbHelper.getWritableDatabase();
    	
        try 
        {
            sql = "insert into login (dvr_name,user, password, ip, port, stream_type) " +
            	  		  "values (?, ?, ?, ?, ?, ?);";

            // type is stored as stream_type; the id column is left for the database to assign.
            db.execSQL(sql, new Object[] {values[0], values[1], values[2], values[3], values[4], type});
        	
        	m_dbHelper.maxIDAddOne(); //increase the max id
        	
        } 
        catch(Exception e)
        {
        	e.printStackTrace();
        } 
    }
    
    //update the data base
    private void updateDB(String id, String[] values, int type)
    {
        Log.i(LOGTAG, "updateDB(): select=" + Integer.toString(m_select));

    	SQLiteDatabase db = m_dbHelper.getWritableDatabase();
    	
        try 
        {
            ContentValues columnValues = new ContentValues();
            
            columnValues.put("dvr_name", values[0]);
            columnValues.put("user", values[1]);
            columnValues.put("password", values[2]);
            columnValues.put("ip", values[3]);
            columnValues.put("port",values[4]);
            columnValues.put("stream_type", type);

            Log.i(LOGTAG, "updateDB(): dvr=" + values[0]);
            Log.i(LOGTAG, "updateDB(): user=" + values[1]);
            Log.i(LOGTAG, "updateDB(): password=***");
            Log.i(LOGTAG, "updateDB(): ip=" + values[3]);
            Log.i(LOGTAG, "updateDB(): port=" + values[4]);
            Log.i(LOGTAG, "updateDB(): type=" + Integer.toString(type));
            
            db.update("login", columnValues, "id=?", new String[] {id});
            
        } 
        catch(SQLException e)
        { 
            e.printStackTrace();
        }
    }
    
    private void deleteDB(String id)
    {
        Log.i(LOGTAG, "__deleteDB__");
    	
    	SQLiteDatabase db = m_dbHelper.getWritableDatabase();
        
        try 
        {
        	db.delete("login", "id=?", new String[] {id});
        	
        } 
        catch (SQLException e) 
        {
			e.printStackTrace();
		}
    }
    
    private void connected(String[] values)
    {
    	// A null ip or port shows a message on the UI thread and keeps this activity open.
    	if(values[3] == null || values[4] == null)
		{
			final ProgressShower ps = new ProgressShower(LoginActivity.this);
			ps.setMessage(getString(R.string.exception_ip_or_port_empty));
			runOnUiThread(ps);
		}
		else
		{
			Bundle bundle = new Bundle();
			bundle.putInt("action", Msg.ACTION_CONNECT);
			bundle.putStringArray("values", values);
			
			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			// The chosen row's values go back to the activity that started this one, which does
			// the connecting.
			this.setResult(RESULT_OK, mIntent);
			
			this.finish();
		}	
    }
    
    private void handleEventListener()
    {
    	final AdapterView.OnItemClickListener lvItemClickCallback =
    		new AdapterView.OnItemClickListener() {

    		@Override
    		public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3)
    		{   
    			// Set before the editor starts, because onActivityResult applies the editor's
    			// result to this index.
    			m_select = position;
    			
    			String dvr = m_dvrList.get(m_select).get("dvr").toString();
    			String id = m_dvrList.get(m_select).get("id").toString();
    			Log.i(LOGTAG, "onItemClick: id=" + id + ", dvr=" + dvr);
    			
    			// Re-reads the full row, including fields the list map does not keep.
    			String[] values = queryDB(id);
    			
    			if(m_action == Msg.ACTION_EDIT)
    			{
    				Intent mIntent = new Intent(LoginActivity.this, ModifyDVRActivity.class);
    				Bundle bundle = new Bundle();
    				bundle.putInt("action", m_action);
    				bundle.putInt("select", m_select);
    				bundle.putStringArray("values", values);
    				mIntent.putExtras(bundle);
    				LoginActivity.this.startActivityForResult(mIntent, Msg.ACTION_EDIT);
    			}
    			else
    			{
    				connected(values);
    			}    		
    		}
    	};
    	
    	final OnClickListener newClickCallback = 
    		new OnClickListener() {
           
    		public void onClick(View v) {
    			
    			Intent mIntent = new Intent(LoginActivity.this,ModifyDVRActivity.class);
    			Bundle mbundle = new Bundle();
    			// m_action becomes ACTION_NEW; onActivityResult sets it back to ACTION_EDIT if
    			// edit mode is on.
    			m_action = Msg.ACTION_NEW;
    			mbundle.putInt("action", m_action);
    			mbundle.putInt("select", m_select);
    			mIntent.putExtras(mbundle);
    			LoginActivity.this.startActivityForResult(mIntent, Msg.ACTION_NEW);
    		}
    	};

    	final OnClickListener editClickCallback = 
    		new OnClickListener() {  
        
    		public void onClick(View arg0) {

    			TextView btn = (TextView)findViewById(R.id.button_edit);

    			// m_action, EDITABLE, the button's look and the row icons change together to
    			// toggle edit mode.
    			if(m_action == Msg.ACTION_EDIT)
    			{
    				m_action = Msg.ID;
    				EDITABLE = false;
    				btn.setPressed(false);
    				btn.setBackgroundColor(android.graphics.Color.WHITE);
    				setListItemIcon(View.GONE);
    			}
    			else
    			{
    				m_action = Msg.ACTION_EDIT;
    				EDITABLE = true;
    				btn.setBackgroundColor(android.graphics.Color.LTGRAY);
    				setListItemIcon(View.VISIBLE);
    			}
    		}
    	};

    	((ListView)findViewById(android.R.id.list)).setOnItemClickListener(lvItemClickCallback);
    	findViewById(R.id.button_new).setOnClickListener(newClickCallback);
    	findViewById(R.id.button_edit).setOnClickListener(editClickCallback);
    }

    private void setListItemIcon(int visibility)
    {
		ListView lv = (ListView)findViewById(android.R.id.list);
    	View v;
 
		// Only child views now on screen are reached; rows made later get the icon from the
		// adapter's getView.
		for(int i = 0; i < lv.getChildCount(); i++)
		{
			v = lv.getChildAt(i);
    		v.findViewById(R.id.edit_mode_image).setVisibility(visibility);
		}
    }
    
}
