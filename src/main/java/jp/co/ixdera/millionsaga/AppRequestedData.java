/*
 * A serializable record of one purchase result that AppBillingManager queues and writes to
 * serializedData. It keeps the two codes and the two purchase string extras, not the Intent, and
 * getData builds a new Intent carrying those extras.
 */
package jp.co.ixdera.millionsaga;

import android.content.Intent;

import java.io.Serializable;

public class AppRequestedData implements Serializable{
	
	/**
	 * A fixed serialVersionUID keeps queues saved earlier readable by loadQueue after compatible
	 * changes to this class.
	 */
	private static final long serialVersionUID = 1L;
	int resultCode;
	int requestCode;
	String purchaseData;
	String dataSignature;
	
	Intent getData(){
		
		Intent data = new Intent();
		
		data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
		data.putExtra("INAPP_DATA_SIGNATURE", dataSignature);
		
		return data;
	}
	
	String getDataSignature(){
		return dataSignature;
	}
	
	String getPurchaseData(){
		return purchaseData;
	}
	
	int getRequestCode(){
		return requestCode;
	}
	
	int getResultCode(){
		return resultCode;
	}
	
	void setData(Intent data){
		
		// A missing extra is stored as null.
		setPurchaseData(data.getStringExtra("INAPP_PURCHASE_DATA"));
		setDataSignature(data.getStringExtra("INAPP_DATA_SIGNATURE"));
		
	}
	
	void setDataSignature(String dataSignature){
		this.dataSignature = dataSignature;
	}
	
	void setPurchaseData(String purchaseData){
		this.purchaseData = purchaseData;
	}
	
	void setRequestCode(int requestCode){
		this.requestCode = requestCode;
	}
	
	void setResultCode(int resultCode){
		this.resultCode = resultCode;
	}
	
	

}
