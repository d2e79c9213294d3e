var form = {title: 'tx'};
