package tellelio.app.TriDChess;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import tellelio.billing.BillingResult;
import tellelio.billing.InAppBillingHelper;
import tellelio.billing.PurchaseInventory;
import tellelio.billing.PurchaseRecord;

import java.util.ArrayList;
import java.util.Iterator;

public class BillingHelper {
    // The helper object, used to pass information back to the main activity.
    private TriDChessActivity.AppContext host;
    // Checks to see if the Google In-App is actually there
    private boolean billingReady = false;
    // Handler for setup/purchase requests
    private BillingThread billingThread;
    // Identifiers for activity
    private String logTag;
    // Holds what the app should have access to
    private ArrayList<Purchasable> purchasables = new ArrayList<Purchasable>();
    // Helper/Debug flags
    private boolean[] debugFlags;
    // Billing helper object
    private InAppBillingHelper billingHelper;
    // Ownership state listener
    OwnershipListener ownershipListener;
    // Status listener
    PurchaseFinishedListener purchaseListener = null;

    // This function handles setting up the billing helpers
    public BillingHelper(boolean[] debugFlags, String logTag, OwnershipListener ownershipListener, TriDChessActivity.AppContext host)
    {
        // Prepare debugging information
        this.logTag = logTag;
        if (debugFlags[0]) Log.d(this.logTag, "TriDInAppBilling()");
        // Set initial variables
        this.host = host;
        this.debugFlags = debugFlags;
        this.ownershipListener = ownershipListener;
        // Check if billing is possible (In-App Purchases are not possible without Google Play)
        if (com.google.android.gms.common.e.a(this.host.context) != 0)
        {
            // Billing and In-App Purchases are not possible
            if (debugFlags[0])
                Log.d(this.logTag, "TriDInAppBilling()  Google Play Services NOT available");

        }
        else
        {
            // Let the game know that everything is "ready"
            billingReady = true;
            // Create the billing helper
            billingHelper = new InAppBillingHelper(host.appHelper.decode("L1ZDfKPieYea5XHhqpKdhK8y0cLMhXQttYnqUg0O43cYYVrluWi47k6_XhjqOw11-LXpOlE2NwNn5j8dqMyrOSqFSTKzUpRolvRVZUCCs0sh5iTwsgdmSqSC_g64GevowRKUtiGP8zAlnpSM7OsI3Am5KkCFHgj-Dt2mhfVA0j80F4WaTv53YIXd5eOIZIfb21_eL536Ca4QNWwUjitBGuQSzmp3OHtEm3H03d2yXkvVZYOhqKCmjHZMtMWR2Ws9zCK5XoGBvflaNsC_2QgvyL67MnezYWB-E_rp3MwPtLJvUW4hgBGluiGiqx8CL_5vzC9ne7nYLpusO5T3AD4xwKv6KHqw6ajMFyPZXGXQI55vT3pPCBiS2OP-xx1A8nf6yk2L4sB14v-fU12tggytIiJE4DSvTwd4b4QGjXpQoHnFo5el5XRuJHyXdaIK1PpkANtKN-g7_5JLu5f9akoitCIvNALtZNkbB3fqe2pstsFAgQPJFYVnkX8nbGV_pJakyYt7YPPWF1k", 314),
                        this.host);
                // Prepare billing helper debug settings (so initial connection shows debug info)
                billingHelper.setDebug(this.debugFlags, this.logTag);
        }
    }

    // This function starts a purchase flow for the specified game
    public int startPurchase(String SKU)
    {
        int retVal = 0;
        // If the mini-handler for the billing has been created
        if (billingReady)
        {
            // If the inventory is set
            if (billingThread.isInventoryReady())
            {
                // Unless the hunt finds it, the game being requested isn't found, so fail
                retVal = 3;
                // Hunt for the SKU that's being purchased, and go off that
                for (int i = 0; i < purchasables.size(); i++)
                {
                    // If the SKUs match
                    if (purchasables.get(i).sku.equals(SKU))
                    {
                        // If it's owned, fail out
                        if (purchasables.get(i).owned)
                        {
                            retVal = 2;
                            break;
                        }
                        if (debugFlags[0]) Log.d(logTag, "TriDInAppBilling.BillingThread.prepPurchase()  Purchase Prep: " + purchasables.get(i).sku);
                        // Create the purchase listener for the billing mini-handler to get updated status
                        purchaseListener = new PurchaseFinishedListener();
                        // Send a message to the messageHandler to launch a purchase flow
                        host.messageHandler.postMessage(5, new StringBuilder().append(i).toString());
                        retVal = 4;
                        break;
                    }
                }
            }
            else // If the inventory isn't set
            {
                retVal = 1;
            }
        }
        else // If billing isn't ready/possible with this device
        {
            retVal = 5;
        }
        return retVal;
    }

    // This function updates which games are owned on the same device as this method is being called.
    public void restoreOwnership()
    {
        // Load the preferences for this application
        SharedPreferences tempPref = host.context.getSharedPreferences("TriDChessPurchases", 0);
        // Get the SKU's for the different editions that is owned on this device
        for (int i = 0; i < purchasables.size(); i++)
        {
            // Owned if the stored value matches the expected one
            String temp = tempPref.getString(host.appHelper.encode(purchasables.get(i).sku, 271), "");
            purchasables.get(i).setOwned(temp.equals(host.appHelper.encodeWith(purchasables.get(i).sku, BitmapStorage.savePath, true)), false);
        }
        // If billing is working/available with this device
        if (billingReady)
        {
            if (billingThread != null) billingThread.shutdown();
            // Start up the billing thread, so purchases/setup can be done in the background without blocking
            // the user from doing things
            billingThread = new BillingThread();
        }
    }

    // Prepare the interface so we know when specific editions are owned
    public interface OwnershipListener
    {
        public void onOwnershipChanged(String SKU, boolean isOwned);
    }

    // This function launches the UI for purchasing an edition.
    public void launchPurchase(int index)
    {
        // Launch the purchase flow on behalf of the game
        if (debugFlags[0]) Log.d(logTag, "TriDInAppBilling.BillingThread.launchPurchase()  Launch Purchase: >" + purchasables.get(index).sku + "<");
        billingHelper.launchPurchaseFlow(host.activity, purchasables.get(index).sku, 10001, purchaseListener, purchasables.get(index).getPayload());
    }

    // This function does a pass down for activity results
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    // This function adds a product that should be checked for ownership
    public void addPurchasable(String SKU)
    {
        // Add the game to the array
        purchasables.add(new Purchasable(SKU));
    }

    // This function reports whether the game being checked is owned or not
    public boolean isOwned(String SKU)
    {
        boolean retVal = false;
        // Find the game that's being requested and return its owned state
        for (int i = 0; i < purchasables.size(); i++)
        {
            if (purchasables.get(i).sku.equals(SKU))
            {
                if (debugFlags[0]) Log.d(logTag, "TriDInAppBilling.isOwned()  Returning owned status for " + SKU + "; owned = " + purchasables.get(i).owned);
                retVal = purchasables.get(i).owned;
                break;
            }
        }
        return retVal;
    }

    // This is the handler for the purchase flow for a specific game.
    private class PurchaseFinishedListener implements InAppBillingHelper.PurchaseFinishedCallback
    {
        // Holds the result of the purchase
        public int result = 0;

        // This function is called once Google Play reports the end of the purchase flow.
        // It checks the payload and updates our internal purchase list and the preference file.
        @Override
        public void onPurchaseFinished(BillingResult result, PurchaseRecord purchase)
        {
            // If the purchase failed/cancelled
            if (result.isFailure()) {
                // Notify the log that this is the case
                if (debugFlags[0]) Log.d(logTag, "TriDInAppBilling.OnIabPurchaseFinishedListener.onIabPurchaseFinished()  PURCHASE FAILED - " + result.getMessage());
                this.result = 1;
            }
            else // If the purchase succeeded
            {
                // Now lookup the SKU in question and see if the payload check succeeds
                boolean found = false;
                // Hunt for the name that's being purchased
                for (int i = 0; i < purchasables.size(); i++)
                {
                    // If we finally found the name that's being matched
                    if (purchasables.get(i).sku.equals(purchase.getSku()))
                    {
                        // If the payload matches
                        if (purchase.getPayload().equals(purchasables.get(i).getPayload()))
                        {
                            // Mark the game as owned and save it
                            if (debugFlags[0]) Log.d(logTag, "TriDInAppBilling.OnIabPurchaseFinishedListener.onIabPurchaseFinished()  PURCHASE GOOD - " + purchase.getSku());
                            purchasables.get(i).setOwned(true, true);
                            this.result = 4;
                        }
                        else // If it fails
                        {
                            // Log that this is the case
                            if (debugFlags[0]) Log.d(logTag, "TriDInAppBilling.OnIabPurchaseFinishedListener.onIabPurchaseFinished()  PAYLOAD FAILED - " + purchase.getPayload() + "/" + purchasables.get(i).getPayload());
                            this.result = 3;
                        }
                        found = true;
                        break;
                    }
                }
                // If the name can't be found, this is suspicious, so fail
                if (!found)
                {
                    if (debugFlags[0]) Log.d(logTag, "TriDInAppBilling.OnIabPurchaseFinishedListener.onIabPurchaseFinished()  NAME NOT FOUND - " + purchase.getSku());
                    this.result = 2;
                }
            }
            // If the result was not set to be good (4), then we will add up an error to the message queue
            if (this.result != 4) host.messageHandler.postMessage(6, "Purchase failed");
        }
    }

    // This is the handler for the setup state of the billing mini-handler.
    // Once setup completes, it checks if setup was successful and queries the inventory.
    private class SetupFinishedListener implements InAppBillingHelper.SetupFinishedCallback
    {
        // Holds the result of the setup
        public int result = 0;

        // This function launches a query of Google Play for the current inventory of SKUs
        @Override
        public void onSetupFinished(BillingResult result)
        {
            if (result.isSuccess()) // If the result was a success
            {
                if (debugFlags[0]) Log.d(logTag, "TriDInAppBilling.SetupFinishedListener.onIabSetupFinished()  SETUP GOOD");
                // Now that the IAB set up is successful, query the inventory of purchasable items to see what already has been bought
                billingHelper.queryInventory(billingThread.inventoryListener = new InventoryFinishedListener());
                this.result = 2;
            }
            else // If the result was a failure
            {
                if (debugFlags[0]) Log.d(logTag, "TriDInAppBilling.SetupFinishedListener.onIabSetupFinished()  SETUP FAILED - " + result.getMessage());
                this.result = 1;
            }
        }
    }

    // Receives the result of an inventory query.
    private class InventoryFinishedListener implements InAppBillingHelper.InventoryCallback
    {
        // Holds the result of the inventory query
        public int result = 0;

        // This function is called once an inventory is received from Google Play
        @Override
        public void onInventoryReceived(BillingResult result, PurchaseInventory inventory)
        {
            if (result.isFailure()) {
                // Notify the log for the fact the query failed
                if (debugFlags[0]) Log.d(logTag, "TriDInAppBilling.InventoryFinishedListener.onQueryInventoryFinished()  Inventory FAILED - " + result.getMessage());
                this.result = 1;
            }
            // If the inventory request didn't fail
            else
            {
                // Notify the log that this is the case
                if (debugFlags[0]) Log.d(logTag, "TriDInAppBilling.InventoryFinishedListener.onQueryInventoryFinished()  Inventory Received");
                // Go through each item and examine its SKU
                Iterator<Purchasable> purchasable = purchasables.iterator();
                while (purchasable.hasNext())
                {
                    // Quick access of who's being served
                    Purchasable tempSerf = purchasable.next();
                    if (debugFlags[0]) Log.d(logTag, "TriDInAppBilling.InventoryFinishedListener.onQueryInventoryFinished()  Checking Purchasable: " + tempSerf.sku);
                    // Check what purchases exists
                    PurchaseRecord jar = inventory.getPurchase(tempSerf.sku);
                    // If the jar exists
                    if (jar != null)
                    {
                        // Notify the log that this is the case
                        if (debugFlags[0]) Log.d(logTag, "TriDInAppBilling.InventoryFinishedListener.onQueryInventoryFinished()  Found Purchasable: " + tempSerf.sku);
                        // Set the owned status for the SKU
                        tempSerf.setOwned(tempSerf.matchesPayload(jar.getPayload()), true);
                        // If the payload fails
                        if (debugFlags[0] && !tempSerf.owned)
                        {
                            // Notify the log that this is the case
                            Log.d(logTag, "TriDInAppBilling.InventoryFinishedListener.onQueryInventoryFinished()  PAY LOAD FAILED: " + tempSerf.getPayload() + "/" + jar.getPayload());
                        }
                    }
                    // If the jar doesn't exist
                    else
                    {
                        // Notify the log that the purchase doesn't exist
                        if (debugFlags[0]) Log.d(logTag, "TriDInAppBilling.InventoryFinishedListener.onQueryInventoryFinished() " + tempSerf.sku + " NOT in inventory");
                        // Make sure the purchasable gets set as such
                        tempSerf.setOwned(false, true);
                    }
                }
                this.result = 2;
            }
        }
    }

    // This is the thread that sets up the billing mini-handler and queries the inventory
    // in the background, retrying when setup fails or times out.
    private class BillingThread extends Thread
    {
        // Thread variables
        private int state = 0;
        private boolean running = true;
        // Whether the inventory is marked as set or not
        private boolean inventoryReady = false;
        // Setup listener for state
        SetupFinishedListener setupListener = null;
        // Query listener for state
        InventoryFinishedListener inventoryListener = null;

        BillingThread()
        {
            // The setup answer may come before the constructor returns; it reads billingThread.
            billingThread = this;
            start();
        }

        // This function returns the state of whether the inventory is marked set or not.
        public boolean isInventoryReady()
        {
            return inventoryReady;
        }

        // This function stops the internal thread from running.
        public void shutdown()
        {
            running = false;
        }

        // This is the actual thread's function that runs (states: 0-Pending Setup, 1-Checking Setup, 2-Pending Inventory, 3-Checking Inventory, 4-Ready, 99-Wait and retry)
        @Override
        public void run()
        {
            // Time to time out
            long timeSet = 0;

            // While the thread is supposed to be running
            while (running)
            {
                // Switch what's supposed to happen, according to the state
                switch (state)
                {
                    // Setup
                    case 0:
                        // Prepare the helper, and possibly send out an exception (if WiFi is off or such)
                        try {
                            billingHelper.startSetup(setupListener = new SetupFinishedListener());
                            timeSet = SystemClock.uptimeMillis();
                            state = 1;
                        }
                        catch (IllegalStateException istateE)
                        {
                            // Inform the log of the exception occurring
                            if (debugFlags[0]) Log.d(logTag, "TriDInApBilling.BillingThread.run()  Exception while setting up IAB Helper (WiFi Off?) - " + (istateE.getMessage() != null ? istateE.getMessage() : ""));
                            state = 99;
                        }
                        break;
                    // Checking Setup
                    case 1:
                        // If the setup listener found that the setup succeeded
                        if (setupListener.result == 2)
                        {
                            state = 2;
                        }
                        // If the setup listener found that the setup failed
                        else if (setupListener.result == 1)
                        {
                            // Wait before retrying
                            state = 99;
                        }
                        // If the timer indicates that the timer ran out
                        else if (SystemClock.uptimeMillis() - timeSet > 10000)
                        {
                            // Set it back to the initial state
                            state = 0;
                        }
                        break;
                    // Pending Inventory
                    // Start the timer for the inventory query
                    case 2:
                        timeSet = SystemClock.uptimeMillis();
                        state = 3;
                        break;
                    // Checking Inventory
                    case 3:
                        // If the inventory listener found that the query succeeded
                        if (inventoryListener.result == 2)
                        {
                            inventoryReady = true;
                            state = 4;
                        }
                        // If the inventory listener found that the query failed
                        else if (inventoryListener.result == 1)
                        {
                            // Wait before retrying
                            state = 99;
                        }
                        // If the timer indicates that the timer ran out
                        else if (SystemClock.uptimeMillis() - timeSet > 10000)
                        {
                            // Set it back to the initial state
                            state = 0;
                        }
                        break;
                    // Ready/Finished
                    // This state is completely finished because nothing else is needed to be checked anymore.
                    case 4:
                        // Stop the thread from executing anymore
                        running = false;
                        break;
                    // Alert/Sleep
                    case 99:
                        try
                        {
                            Thread.sleep(10000);
                            state = 0;
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    // This class holds a purchasable item and its owned state
    private class Purchasable
    {
        private boolean owned = false;
        // The SKU of this item
        private String sku;

        Purchasable(String Id)
        {
            sku = Id;
        }

        // This function returns the payload for a specified purchasable.
        public String getPayload()
        {
            return host.appHelper.encode(sku, 0);
        }

        // This function sets the status for the owned variable and notifies the owner of the
        // licencer that something has changed the ownership state.
        public void setOwned(boolean owned, boolean saveToFile)
        {
            this.owned = owned;
            if (debugFlags[0]) Log.d(logTag, "TriDInApBilling.Purchasable.setOwned()  Setting Purchasable Status: " + sku + " Owned is " + this.owned);
            ownershipListener.onOwnershipChanged(sku, this.owned);
            // If the caller wants to save to the preferences file
            if (saveToFile)
            {
                SharedPreferences tempPref = host.context.getSharedPreferences("TriDChessPurchases", 0);
                // If the item is owned
                if (this.owned)
                {
                    String temp = host.appHelper.encodeWith(sku, BitmapStorage.savePath, true);
                    tempPref.edit().putString(host.appHelper.encode(sku, 271), temp).commit();
                }
                else // If it's not
                {
                    // Clear the payload out in the preferences file
                    tempPref.edit().putString(host.appHelper.encode(sku, 271), "").commit();
                }
            }
        }

        // This function compares the given purchase payload with the expected one.
        public boolean matchesPayload(String Payload)
        {
            return Payload.equals(host.appHelper.encode(sku, 0));
        }
    }
}
