package com.lanbenix.viditems
