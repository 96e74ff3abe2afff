package com.garsanix.dzwebview
