ToggleButton btnConnectUSB 0 0 -1 60 Connect USB
Label lblStatus 0 60 -1 60 Status: 
ScrollView ScrollView1 0 120 -1 260
